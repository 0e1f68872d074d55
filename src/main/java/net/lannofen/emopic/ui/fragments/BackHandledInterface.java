package net.lannofen.emopic.ui.fragments;

/**
 * Receives the BackHandledFragment that is currently selected.
 */
public interface BackHandledInterface {
    /**
     * Called with the fragment that should get back presses next.
     */
    void setSelectedFragment(BackHandledFragment selectedFragment);
}
