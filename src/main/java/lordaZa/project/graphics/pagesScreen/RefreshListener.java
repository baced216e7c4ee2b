/*
 * Callback that the status bar fires when its refresh view is tapped.
 */
package lordaZa.project.graphics.pagesScreen;

interface RefreshListener
{
  public void onRefresh();
}
