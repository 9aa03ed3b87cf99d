/*
 * Plain record with a name, six byte fields, four short fields, and parent, left and right links
 * to other nodes.
 */
package oblivion;

public final class Node
{
   public String name = "";

    public byte kind = 0;
    public byte flags = 0;
    public byte gap = 0;
    public byte pad = 0;
    public byte count = 0;
    public byte index = 0;

    public short posX = 0;
    public short posY = 0;
    public short sizeW = 0;
    public short sizeH = 0;

   public Node parent = null;
   public Node left = null;
   public Node right = null;
}
