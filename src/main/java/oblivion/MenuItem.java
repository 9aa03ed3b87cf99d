/*
 * Holds one menu tree entry: a label, optional hint and details, marked and enabled flags, and a
 * parent link; items with children act as submenus.
 */
package oblivion;

import java.util.Vector;

public final class MenuItem
{
   public MenuItem parent = null;

   public boolean marked = false;

   public boolean enabled = true;

   public String label = null;

   public Vector children = new Vector();

   public String[] details = null;

   public String hint = null;

    public MenuItem(String label, String hint, boolean marked)
    {
        this.label = label;
        this.hint = hint;

        this.marked = marked;
    }
}
