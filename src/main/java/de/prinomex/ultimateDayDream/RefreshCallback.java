/*
 * A WindowHost told when a refresh starts and when it runs.
 */
package de.prinomex.ultimateDayDream;

public interface RefreshCallback extends WindowHost {

    public void onRefresh();
    public void onRefreshStart();
}
