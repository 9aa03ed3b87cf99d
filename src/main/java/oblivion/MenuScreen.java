package oblivion;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    public MenuScreen(String resource, GameCanvas owner)
    {
        this.owner = owner;
        this.sprites = AnimationLoader.loadAnimation(resource);
    }

    public final void paint(Graphics g)
    {
        boolean ov = false;
        boolean nv = false;

        Vector children = this.menus[this.level].children;
        String[] details;

        boolean truncated = false;
        int initDx = 0, spr, spg, sy = (short) this.scrollY;

        g.drawImage(this.background, 0, 0, 0);

        if (this.pageSprites != null)
        {
            spr = AnimationLoader.getWidth(this.sprites, this.pageSprites[0]);
            spg = AnimationLoader.getWidth(this.sprites, this.pageSprites[this.level + 1]);

            AnimationLoader.drawFrame(g, this.sprites, this.pageSprites[0],
                               (GameCanvas.screenWidth >> 1) - (spr >> 1),
                               (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, this.pageSprites[0]));

            AnimationLoader.drawFrame(g, this.sprites, this.pageSprites[this.level + 1],
                               (GameCanvas.screenWidth >> 1) - (spg >> 1),
                               (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, this.pageSprites[this.level + 1]));
        }

        g.setFont(GameCanvas.fontPlainSmall);
        g.setColor(0);
        g.drawString(this.menus[this.level].label, (GameCanvas.screenWidth >> 1) - (GameCanvas.fontPlainSmall.stringWidth(this.menus[this.level].label) >> 1), 12, 0);

        // Status message above the bottom bar

        if(this.status != null)
            g.drawString(this.status, (GameCanvas.screenWidth >> 1) - (GameCanvas.fontPlainSmall.stringWidth(this.status) >> 1), GameCanvas.screenHeight - AnimationLoader.getHeight(this.sprites, 5) - (lineHeight << 1), 0);

        sy += 12 + (lineHeight << 1);
        this.firstVisible = -1;

        int i;

        for (i = 0; children != null && i < children.size(); i++)
        {
            MenuItem item = (MenuItem)children.elementAt(i);

            if(sy >= 12 + (lineHeight << 1))
            {
                if(this.firstVisible == -1)
                    this.firstVisible = (byte)i;

                if (i == this.cursor)
                {
                    g.setColor(0xFAFDCE);
                    g.fillRect(15, sy, GameCanvas.screenWidth - 30, lineHeight);

                    if(item.hint != null)
                    {
                        g.setFont(GameCanvas.fontPlainSmall);
                        g.setColor(0);
                        g.drawRect(20, (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, 5) - (lineHeight << 1) - 6, GameCanvas.screenWidth - 40, lineHeight + 4);
                        g.drawString(item.hint, 23, (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, 5) - (lineHeight << 1) - 3, 0);
                    }

                    g.setColor(item.enabled ? 10318649 : 16711680);
                }
                else
                    g.setColor(item.enabled ? 0 : 16711680);

                if(item.marked)
                {
                    AnimationLoader.drawFrame(g, this.sprites, 14, 15, sy);

                    g.setFont(GameCanvas.fontBoldSmall);
                    initDx = 15;
                }
                else
                {
                    g.setFont(GameCanvas.fontPlainSmall);
                    initDx = 0;
                }

                if(item.children.size() == 0)
                {
                    String shown = item.label;
                    String text = item.label;

                    truncated = false;

                    // The selected label scrolls sideways; too long labels are cut with an ellipsis

                    if(i == this.cursor)
                    {
                        shown = text = text.substring(this.scrollOffset);
                    }

                    while((AnimationLoader.getWidth(this.sprites, 12) + initDx + 15) > (GameCanvas.screenWidth - g.getFont().stringWidth(shown)))
                    {
                        truncated = true;
                        text = text.substring(0, text.length() - 1);
                        shown = text + "...";
                    }

                    if(i == this.cursor)
                    {
                        if(truncated)
                        {
                            if (this.scrollStep == -1 && this.scrollOffset == 0)
                            {
                                this.scrollStep = 1;
                                this.scrollPause = 1;
                            }

                            this.setScrollMode(1);
                        }
                        else if (this.scrollMode == 1 && this.scrollStep == 1)
                        {
                            this.scrollStep = -1;
                            this.scrollPause = 1;
                        }
                    }

                    g.drawString(shown, (initDx + 15), sy, 0);
                }
                else
                    g.drawString("<" + item.label + ">", (initDx + 15), sy, 0);
            }
            else
                ov = true;

            sy += lineHeight;

            if((sy + (lineHeight << 1)) >= (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, 5) - (lineHeight << 1))
            {
                ov = nv = true;
                break;
            }
        }

        // Details (if available)

        if((this.menus != null) && (this.level < this.menus.length) && (this.menus[this.level] != null) && (this.menus[this.level].details != null))
        {
            details = this.menus[this.level].details;
            spr = this.scrollY + (lineHeight * 3);

            for (int j = 0; j < details.length; j += 2)
            {
                if(spr >= 12 + (lineHeight << 1))
                {
                    if(details[j] != null)
                    {
                        g.setFont(GameCanvas.fontBoldSmall);
                        g.setColor(0);
                        g.drawString(details[j], 10, spr, 0);
                    }

                    if(details[j + 1] != null)
                    {
                        g.setFont(GameCanvas.fontPlainSmall);
                        g.setColor(0xFF0000);
                        g.drawString(details[j + 1], 10 + 5 + (details[j] != null ? GameCanvas.fontBoldSmall.stringWidth(details[j]) : 0), spr, 0);
                    }
                }
                else
                    ov = true;

                spr += lineHeight;

                if((spr + lineHeight) >= (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, 5))
                {
                    if(j < (details.length - 2))
                        nv = true;

                    break;
                }
            }
        }

        this.lastVisible = (byte)i;

        // Soft key label

        g.setFont(GameCanvas.fontPlainSmall);
        g.setColor(0xFF0000);
        g.drawString(GameCanvas.getString(449).toUpperCase(), 2, GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 2, 0);

        // Scroll arrows

        if(ov)
            AnimationLoader.drawFrame(g, this.sprites, 54, GameCanvas.screenWidth - AnimationLoader.getWidth(this.sprites, 54) - 10, 35);

        if(nv)
            AnimationLoader.drawFrame(g, this.sprites, 53, GameCanvas.screenWidth - AnimationLoader.getWidth(this.sprites, 53) - 10, GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - AnimationLoader.getHeight(this.sprites, 53) - AnimationLoader.getHeight(this.sprites, 5) - 6);

        // Full-screen overlay

        if(showOverlay)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            g.setColor(0xFFFFFF);
            g.setFont(GameCanvas.fontBoldLarge);
            g.drawString(GameCanvas.getString(571), (GameCanvas.screenWidth >> 1) - (GameCanvas.fontBoldLarge.stringWidth(GameCanvas.getString(571)) >> 1), (GameCanvas.screenHeight >> 1) - (GameCanvas.fontBoldLarge.getHeight() >> 1), 0);
            g.drawString(GameCanvas.getString(22).toUpperCase(), 2, GameCanvas.screenHeight - GameCanvas.fontBoldLarge.getHeight() - 2, 0);

            g.drawString(GameCanvas.getString(426).toUpperCase(), GameCanvas.screenWidth - GameCanvas.fontBoldLarge.stringWidth(GameCanvas.getString(426).toUpperCase()) - 2, GameCanvas.screenHeight - GameCanvas.fontBoldLarge.getHeight() - 2, 0);
        }
    }

    public final void keyPressed(char key)
    {
        if(key == '\u0004')
        {
            this.cursor++;

            if(this.cursor >= this.menus[this.level].children.size())
                this.cursor = (byte)0;

            if((this.menus != null) && (this.level < this.menus.length) && (this.menus[this.level] != null) && (this.menus[this.level].details != null))
            {
                this.scrollY -= lineHeight;

                if((this.scrollY + (lineHeight << 2) + ((this.menus[this.level].details.length >> 1) * lineHeight)) < ((GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight()) - 4 - AnimationLoader.getHeight(this.sprites, 5)))
                    this.scrollY += lineHeight;
            }
        }
        else if(key == '\u0003')
        {
            this.cursor--;

            if(this.cursor < 0)
                this.cursor = (byte)(this.menus[this.level].children.size() - 1);

            if((this.menus != null) && (this.level < this.menus.length) && (this.menus[this.level] != null) && (this.menus[this.level].details != null))
            {
                this.scrollY += lineHeight;

                if(this.scrollY > 0)
                    this.scrollY = 0;
            }
        }
        else if(key == '\u0005')
        {
            this.goBack();

            this.level--;

            if(this.level < 0)
                this.level = (byte)(this.pageSprites.length - 2);

            this.cursor = 0;
            this.lastVisible = 0;
            this.firstVisible = 0;
            this.scrollY = 0;
        }
        else if(key == '\u0006')
        {
            this.goBack();

            this.level++;

            if(this.level == (this.pageSprites.length - 1))
                this.level = 0;

            this.cursor = 0;
            this.lastVisible = 0;
            this.firstVisible = 0;
            this.scrollY = 0;
        }
        else if(key == '\u0007')
        {
            if ((this.cursor < this.menus[this.level].children.size()) && (this.cursor >= 0))
            {
                MenuItem item = (MenuItem)this.menus[this.level].children.elementAt(this.cursor);

                boolean bunk = !this.menus[this.level].label.equals(GameCanvas.getString(36))
                               && !this.menus[this.level].label.equals(GameCanvas.getString(37));

                if (bunk && !item.enabled)
                    return;

                if (item.children.size() != 0)
                {
                    this.menus[this.level] = item;
                    this.cursor = 0;
                }
                else
                {
                    for (int i2 = 0; i2 < this.menus[this.level].children.size(); i2++)
                    {
                        MenuItem sibling = (MenuItem)this.menus[this.level].children.elementAt(i2);
                        bunk = item.parent.label.equals(GameCanvas.getString(27)) ? this.sameKind(sibling, item) : true;

                        if(bunk)
                            sibling.marked = false;
                    }

                    item.marked = true;
                }

                if(this.owner != null)
                    this.owner.onMenuItemSelected(item);
            }
        }

        // Keep the cursor visible

        if(this.cursor > this.lastVisible)
            this.scrollY = (short)(-lineHeight * (this.cursor - (this.lastVisible - this.firstVisible)));
        else if(this.cursor < this.firstVisible)
            this.scrollY = (short)(-lineHeight * this.cursor);

        this.setScrollMode(0);
    }

    private boolean sameKind(MenuItem first, MenuItem second)
    {
        return (first.label.equals(GameCanvas.getString(149)) || first.label.equals(GameCanvas.getString(151)))
               && (second.label.equals(GameCanvas.getString(149)) || second.label.equals(GameCanvas.getString(151)))
               ||
               (first.label.equals(GameCanvas.getString(150)) || first.label.equals(GameCanvas.getString(152)))
               && (second.label.equals(GameCanvas.getString(150)) || second.label.equals(GameCanvas.getString(152)));
    }

    public final void show(byte[] pageSprites, MenuItem[] menus, String status, Image background, Graphics g)
    {
        this.pageSprites = pageSprites;
        this.menus = menus;

        this.active = 1;
        this.level = 0;

        this.status = status;

        this.cursor = 0;
        this.lastVisible = 0;
        this.firstVisible = 0;
        this.scrollY = 0;

        this.background = background;
        this.scrollOffset = 0;
        this.scrollMode = 0;

        this.drawBackground(g);
    }

    private final void drawBackground(Graphics g)
    {
        int sp1 = 0, sp2 = 0, sp3 = 0, sp4 = 0, sp5 = 0, sp6 = 0, sp8 = 0, sp9 = 0;

        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        sp1 = AnimationLoader.getWidth(this.sprites, 13);
        sp2 = AnimationLoader.getHeight(this.sprites, 13);

        for(int x = 0;x < GameCanvas.screenWidth;x += sp1)
            for(int y = 0;y < (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - sp2);y += sp2)
                AnimationLoader.drawFrame(g, this.sprites, 13, x, y);

        sp3 = AnimationLoader.getHeight(this.sprites, 11);
        sp4 = AnimationLoader.getHeight(this.sprites, 12);
        sp5 = AnimationLoader.getWidth(this.sprites, 12);

        sp6 = AnimationLoader.getWidth(this.sprites, 8);

        sp8 = AnimationLoader.getWidth(this.sprites, 5);
        sp9 = AnimationLoader.getHeight(this.sprites, 5);

        for(int i = 0;i < (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - sp3);i += sp3)
            AnimationLoader.drawFrame(g, this.sprites, 11, 0, i);

        for(int i = 0;i < (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - sp4);i += sp4)
            AnimationLoader.drawFrame(g, this.sprites, 12, GameCanvas.screenWidth - sp5, i);

        for(int i = 0;i < GameCanvas.screenWidth;i += sp6)
            AnimationLoader.drawFrame(g, this.sprites, 8, i, 0);

        for(int i = 0;i < GameCanvas.screenWidth;i += sp8)
            AnimationLoader.drawFrame(g, this.sprites, 5, i, (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - sp9));

        AnimationLoader.drawFrame(g, this.sprites, 9, 0, 0);
        AnimationLoader.drawFrame(g, this.sprites, 10, GameCanvas.screenWidth - AnimationLoader.getWidth(this.sprites, 10), 0);

        AnimationLoader.drawFrame(g, this.sprites, 6, 0, (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - AnimationLoader.getHeight(this.sprites, 6)));
        AnimationLoader.drawFrame(g, this.sprites, 7, GameCanvas.screenWidth - AnimationLoader.getWidth(this.sprites, 7), (GameCanvas.screenHeight - GameCanvas.fontPlainSmall.getHeight() - 4 - AnimationLoader.getHeight(this.sprites, 7)));
    }

    public final boolean goBack()
    {
        if ((this.menus != null) && (this.menus[this.level] != null))
        {
            if (this.menus[this.level].parent != null)
            {
                this.menus[this.level] = this.menus[this.level].parent;

                this.cursor = 0;
                this.lastVisible = 0;
                this.firstVisible = 0;
                this.scrollY = 0;

                return true;
            }
            else
                return false;
        }

        return false;
    }

    // Advances the sideways scrolling of the selected label by the elapsed time
    public final void tick(long elapsed)
    {
        if(this.scrollMode == 1)
        {
            this.scrollTimer = (short)(int)(this.scrollTimer + elapsed);

            if(this.scrollPause == 1)
            {
                if(this.scrollTimer >= 1000)
                {
                   this.scrollTimer = 0;
                   this.scrollPause = 0;
                }
            }
            else if(this.scrollTimer >= 500)
            {
               this.scrollOffset = (byte)(this.scrollOffset + this.scrollStep);
               this.scrollTimer = 0;
            }
        }
    }

    private final void setScrollMode(int mode)
    {
        if (mode != this.scrollMode)
        {
           this.scrollTimer = 0;

           this.scrollOffset = 0;
           this.scrollStep = 1;

           this.scrollPause = 0;
           this.scrollMode = (byte)mode;
        }
    }

   private Node sprites = null;
   public String status = null;
   private MenuItem[] menus = null;
   private GameCanvas owner = null;
   private Image background = null;
   private byte[] pageSprites = null;
   private byte cursor = 0;
   private byte lastVisible = 0;
   private byte firstVisible = 0;
   private byte scrollOffset = 0;
   private byte scrollStep = 1;
   private byte scrollMode = 0;
   public byte active = 0;
   private byte level = 0;
   private short scrollY = 0;

   private short scrollTimer = 0;
   private byte scrollPause = 0;

   private static byte lineHeight = (byte) GameCanvas.fontPlainSmall.getHeight();

   public static boolean showOverlay = false;
}
