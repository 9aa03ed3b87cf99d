/*
 * Reads a packed animation file through GameCanvas.readLevelBytes, builds a chain of Node entries
 * and loads each referenced image into the static image cache. Playback and drawing look up an
 * entry by its signed byte kind through findNode. Each entry's left field points to its current
 * frame, which advance, setFrameIndex and resetFrame move along the parent chain, and drawFrame
 * paints that frame. drawFrame reads images only from the cache, so an entry shows only while its
 * image is loaded and not dropped by clearImageCache or clearImagesWithPrefix.
 */
package oblivion;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Parses packed animation files into a chain of Node entries and keeps the decoded images in
 * static caches shared by every caller. Entries are linked through right; the frames of one
 * animation are linked through parent.
 */
public final class AnimationLoader
{
	/**
	 * Holds decoded images keyed by the full resource path built in loadAnimation; drawFrame finds
	 * an entry's image here through the entry's name.
	 */
	private static Hashtable imageCache	= new Hashtable();
	private static Hashtable spriteCache = new Hashtable();
	
	/**
	 * Both counters are reset at the start of each load and feed the progress value passed to
	 * GameCanvas.showLoadingProgress. They are bytes, so they wrap after 127 images.
	 */
	private static byte loadedCount	= 0;
	private static byte totalCount	= 0;
	
	/**
	 * Drops every cached image but keeps the sprites. drawFrame then returns 0 for every entry,
	 * since it looks up the image first.
	 */
	public static final void clearImageCache()
	{
		imageCache.clear();
	}

	//--------------------------------------------------
	// loadAnimation
	//--------------------------------------------------
	public static final Node loadAnimation(String p_filename)
	{
		Node cmlHead	= null;
		Node cmlPtr	= null;
		Node temp	= null;
		
		String[] id_to_filename	= new String[256];
		int[][] id_to_palette	= new int[50][];
		int[]	fields			= new int[10];
		int[]	fields2			= new int[10];
		int[]	fields3			= new int[10];
		
		// readLevelBytes leaves the file in GameCanvas.levelData and returns its length. The bytes
		// are copied out because levelData is set to null before this method returns.
		int		size			= GameCanvas.readLevelBytes(p_filename);
		
		int		offset			= 0;
		int		count2			= 0;
		int		fieldMap		= 0;
		char	c				= 0;
		int		id				= 0;
		
		byte[]	buffer			= new byte[size];
		loadedCount	= 0;
		totalCount	= 0;

		System.arraycopy( GameCanvas.levelData, 0, buffer, 0, size );
		
		// extract animation prefix
		String prefix	= "";

		int pathLength	= buffer[0]&0xFF;
		if(pathLength > '\0')
		{
			prefix	= new String(buffer, 1, pathLength);
		}

		offset	= 1+pathLength;

		// Parsing ends only when offset lands exactly on size.
		while(offset != size)
		{	
			id	= buffer[offset++]&0xFF;
			pathLength	= buffer[offset++]&0xFF;			

			c	= (char)(pathLength);

			String commandString	= new String(buffer, offset, c);

			// Names starting with / are used as given; others get the prefix, so prefix p/ and
			// name a.png load p/a.png.
			if(!commandString.startsWith("/"))
			{
				commandString	= prefix + commandString;
			}
			
			//--------------------------------------------------
			// read field mask
			//--------------------------------------------------
			offset += c;
			
			// The mask is a big-endian 16-bit value of which only bits 0x200 down to 0x1 are
			// tested, one per field 0 to 9. Present fields follow in that order.
			fieldMap	= (((buffer[offset++]&0xFF)<<8)&(0xFF<<8));
			fieldMap	|= (buffer[offset++]&0xFF);
			
			for(int f=0;f<fields.length;++f)
			{
				fields[f]	= 0;
				fields2[f]	= 0;
				fields3[f]	= 0;
			}
			
			// Fields 0, 3 and 4 are unsigned bytes, fields 1 and 2 are unsigned big-endian 16-bit
			// values, and fields 5 to 9 are signed bytes.
			if((fieldMap&0x200) > 0)
			{
				fields[0] =(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x100) > 0)
			{
				fields[1] =(buffer[offset++]&0xFF)<<8|(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x80) > 0)
			{
				fields[2] =(buffer[offset++]&0xFF)<<8|(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x40) > 0)
			{
				fields[3] =(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x20) > 0)
			{
				fields[4] =(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x10) > 0)
			{
				fields[5] = buffer[offset++];
			}
			if((fieldMap&0x8) > 0)
			{
				fields[6] = buffer[offset++];
			}
			if((fieldMap&0x4) > 0)
			{
				fields[7] = buffer[offset++];
			}
			if((fieldMap&0x2) > 0)
			{
				fields[8] = buffer[offset++];
			}
			if((fieldMap&0x1) > 0)
			{
				fields[9] = buffer[offset++];
			}

			// default to the entry id
			if(fields[0] == 0)
			{
				fields[0] = id;				
			}
			
			// Field 0 is at most 255, so it always fits the 256-entry name table.
			id_to_filename[fields[0]]	= new String(commandString);
			
			c	= (char)(buffer[offset++]&0xFF);
			
            // palette
            int[] tempPalette       = new int[c*2];
            
            int		ptr				= 0;
			for( int i = 0; i < c; ++i )
			{
                tempPalette[ptr++]  = (buffer[offset++]&0xFF)<<16|(buffer[offset++]&0xFF)<<8|(buffer[offset++]&0xFF);
                tempPalette[ptr++]  = (buffer[offset++]&0xFF)<<16|(buffer[offset++]&0xFF)<<8|(buffer[offset++]&0xFF);
			}
            
            if ( c > '\0' )
            {
                id_to_palette[fields[0]]   = tempPalette;
            }
			
			c	= (char)(buffer[offset++]&0xFF);
			
			//--------------------------------------------------
			// read image frames
			//--------------------------------------------------
			if(commandString.equals("/4.png"))
			{
				continue;
			}

            Image img = loadImage( commandString, tempPalette.length > 0 ? id_to_palette[fields[0]] : null );
			
			// An entry with no animations becomes one static node whose current frame is itself.
			// Its size comes from the image, when that loaded, and overrides fields 3 and 4.
			if( c == 0 )
			{
				if(cmlHead==null){
					cmlHead	= new Node();
					cmlPtr	= cmlHead;
				}
				else	
				{
					cmlPtr.right	= new Node();
					cmlPtr				= cmlPtr.right;
				}

				applyFields(fields, cmlPtr);
				cmlPtr.name		= commandString;
				cmlPtr.left				= cmlPtr;
				if(img != null)
				{
					cmlPtr.sizeW			= (short)img.getWidth();
					cmlPtr.sizeH			= (short)img.getHeight();
				}
				
				continue;
			}
			
			// n-animations
			for(int i=0;i<c;++i)
			{
				//--------------------------------------------------
				// read animation fields
				//--------------------------------------------------
				offset	= readFields(buffer, offset, fields2);				
				
				if(cmlHead==null)
				{
					cmlHead	= new Node();
					cmlPtr	= cmlHead;
				}
				else
				{
					cmlPtr.right	= new Node();
					cmlPtr				= cmlPtr.right;
				}
				
				// The head node is also frame 0, so it starts as its own current frame; later
				// frames hang off it through parent.
				cmlPtr.left	= cmlPtr;

				// A count of 0, or a byte read as negative, skips the frame loop, so the head gets
				// no fields, kind or name from this animation.
				count2		= buffer[offset++];				
				temp		= cmlPtr;
				
				for(int j=0;j<count2;++j)
				{
					offset	= readFields(buffer, offset, fields3);				
					
					applyFields(fields3, temp);
					
					// The animation's id and loop flag (fields2[0], fields2[7]) replace the
					// per-frame values. findNode matches on kind and advance loops on
					// pad.
					temp.kind	= (byte)fields2[0];
					temp.pad	= (byte)fields2[7];
											
					temp.name				= commandString;
					temp.index				= 1;
					
					
					// The last frame keeps a null parent. advance and setFrameIndex treat that
					// as the end of the animation.
					if(j<count2-1) {
						temp.parent	= new Node();
						temp			= temp.parent;
					}
				}				

			} 
		}

		// Releases the raw level bytes and reports the load as finished.
		GameCanvas.levelData	= null;
		GameCanvas.showLoadingProgress( 100 );

		return cmlHead;
	}

	/**
	 * Copies one decoded field block onto a node. Field 7 is not copied here; loadAnimation sets
	 * pad separately for frames.
	 */
	private static final void applyFields( int[] p_fields, Node p_frame )
	{
		p_frame.kind		= (byte)	p_fields[0];
		p_frame.posX			= (short)	p_fields[1];
		p_frame.posY 			= (short)	p_fields[2];
		p_frame.sizeW		= (short)	p_fields[3];
		p_frame.sizeH		= (short)	p_fields[4];
		p_frame.flags			= (byte)	p_fields[5];
		p_frame.gap			= (byte)	p_fields[6];
		p_frame.count		= (byte)	p_fields[8];
	}

	//--------------------------------------------------
	// loadImage
	//--------------------------------------------------
	private static final Image loadImage(String p_filename, int[] p_palette)
	{
		// A cache hit skips decoding. A failed load returns null and is not cached, so the same
		// path is tried again on the next call.
		Image 	img	= (Image)imageCache.get(p_filename);
		
		if(img == null)
		{			
			try
			{
                String imageFile    = p_filename;
				
                img	= Image.createImage(imageFile);

				imageCache.put(p_filename, img);
			}
			catch( Exception e )
			{
				e.printStackTrace();
				
				img	= null;
			}
		}
		
		totalCount++;

		GameCanvas.showLoadingProgress( ++loadedCount * 100 / totalCount );

		return img;
	}

	/**
	 * Reads one mask-prefixed field block, in the same layout as the entry header, into p_elements
	 * and returns the offset just past it.
	 */
	private static final int readFields( byte[] p_buffer, int p_offset, int[] p_elements)
	{
		int offset = p_offset;

			int fieldMap	=((p_buffer[offset++]&0xFF)<<8)&(0xFF<<8);
			fieldMap|=(p_buffer[offset++]&0xFF);

			for(int i=0;i<p_elements.length;++i)
			{				
				p_elements[i]	= 0;
			}

			if((fieldMap&0x200) > 0)
			{
				p_elements[0] =(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x100) > 0)
			{
				p_elements[1] =(p_buffer[offset++]&0xFF)<<8|(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x80) > 0)
			{
				p_elements[2] =(p_buffer[offset++]&0xFF)<<8|(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x40) > 0)
			{
				p_elements[3] =(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x20) > 0)
			{
				p_elements[4] =(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x10) > 0)
			{
				p_elements[5]= p_buffer[offset++];
			}
			if((fieldMap&0x8) > 0)
			{
				p_elements[6]= p_buffer[offset++];
			}
			if((fieldMap&0x4) > 0)
			{
				p_elements[7]= p_buffer[offset++];
			}
			if((fieldMap&0x2) > 0)
			{
				p_elements[8]= p_buffer[offset++];
			}
			if((fieldMap&0x1) > 0)
			{
				p_elements[9]= p_buffer[offset++];
			}

		return offset;
	}
	
	//--------------------------------------------------
	// findNode
	//--------------------------------------------------
	private static final Node findNode(Node p_node, int p_id)
	{
		// This is a linear walk of the right chain only, so later frames are never matched.
		// kind is a signed byte, so ids are cast to match: 200 becomes -56.
		Node searchHead=p_node;
		
		while(searchHead!=null)
		{
			if(searchHead.kind==(byte)p_id){
				return searchHead;
			}
			
			searchHead=searchHead.right;
		}		
		
		return null;
	}
	
	/**
	 * Builds the 256-entry CRC-32 lookup table for the reflected polynomial 0xEDB88320; each entry
	 * is its byte value after eight shift-and-xor steps.
	 */
	private static final int[] buildCrcTable()
	{
		int[] tempCrc	= new int[256];

		int crc			= 0;
		int n			= 256;

		for ( int i = 0; i < n; i++ )
		{
			crc			= i;

			for ( int j = 8; --j >= 0; )
			{
				if ((crc & 1) != 0)	crc = (crc >>> 1) ^ 0xEDB88320;
				else				crc = (crc >>> 1);
			}

			tempCrc[i] = crc;
		}

		return tempCrc;
	}

	static
	{
		buildCrcTable();
	}

	//--------------------------------------------------
	// drawFrame
	//--------------------------------------------------
	public static final int drawFrame(Graphics g, Node p_cmlanimation, int p_id, int xPos, int yPos)
	{
		// Returns the current frame's width, or 0 when the id or its image is absent.
		Node currentFrame	= findNode(p_cmlanimation, (byte)p_id);
		
		int currentX=0;
		int currentY=0;
		int drawWidth=0;
		int drawHeight=0;
				
		if(null==currentFrame || null==currentFrame.left) return 0;

		String commandString = currentFrame.name;

		Image img = ((Image)imageCache.get(commandString));

		if(img == null) return 0;

		Node frame = null;

		frame	= currentFrame.left;
		

		if(frame.index == 0)
		{
			g.drawImage(img, xPos+frame.flags, yPos+frame.gap, 0);
		}
		else
		{
			currentX	= xPos+frame.flags;
			currentY	= yPos+frame.gap;
			
			// Frames starting at or beyond the right or bottom screen edge are not drawn but still
			// return their width.
			if(currentX<GameCanvas.screenWidth && currentY<GameCanvas.screenHeight)
				
			{
				drawWidth	= (GameCanvas.screenWidth < frame.sizeW) ? GameCanvas.screenWidth : frame.sizeW;
				drawHeight	= (GameCanvas.screenHeight < frame.sizeH) ? GameCanvas.screenHeight : frame.sizeH;
					
				g.setClip(currentX, currentY, drawWidth, drawHeight);
				g.clipRect(currentX, currentY, drawWidth, drawHeight);
					
				// Field 8 equal to 1 marks a mirrored frame.
				if(frame.count == 1)
				{
					// mirrored frames are drawn through a cached sprite
					Sprite sprite = (Sprite)spriteCache.get(commandString);
					
					if( sprite == null )
					{
						try
						{
							sprite = new Sprite(img);
							sprite.setTransform(Sprite.TRANS_MIRROR);

							spriteCache.put(commandString, sprite);
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}

					// For a mirrored sheet, the frame's x span moves to image width minus its
					// right edge. Take a 100-wide image and a 20-wide frame at x 40 with flags
					// 0: the sprite sits at xPos-40, so the frame lands at xPos.
					sprite.setPosition(((xPos+(frame.sizeW))-(img.getWidth())+frame.posX)+frame.flags, (yPos-frame.posY)+frame.gap);
					sprite.paint(g);
				}
				else
				{

					g.drawImage(img, ((xPos-frame.posX)+(frame.flags)), (yPos-frame.posY)+(frame.gap), 0);
				}

				g.setClip(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}
		
		return frame.sizeW;			
	}

	//--------------------------------------------------
	// getWidth
	//--------------------------------------------------
	public static final int getWidth(Node p_frames, int p_id)
	{
		int result	= 0;

		try
		{
			result	= (int)findNode(p_frames, (byte)p_id).sizeW;
		}
		catch(Exception e)
		{
			result	= 0;
		}

		return result;
	}

	//--------------------------------------------------
	// getHeight
	//--------------------------------------------------
	public static final int getHeight(Node p_frames, int p_id)
	{
		int result	= 0;

		try
		{
			result	= (int)findNode(p_frames, (byte)p_id).sizeH;
		}
		catch(RuntimeException re)
		{
			result	= 0;
		}

		return result;
	}

	//--------------------------------------------------
	// advance
	//--------------------------------------------------
	public static final boolean advance(Node head, int index)
	{
		Node searchHead=findNode(head, index);
		
		Node prev		= null;
		boolean complete	= false;		
		
		if( searchHead == null)
		{
			complete	= true;
		}
		else
		{
			prev									= searchHead.left;
			searchHead.left					= searchHead.left.parent;
			
			if(searchHead.left==null)
			{
				if(searchHead.pad == 1)
				{
					searchHead.left		= findNode(head, index);
				}
				else
				{
					searchHead.left	= prev;
					complete				= true;
				}
			}
		}
		
		return complete;
	}

	//--------------------------------------------------
	// setFrameIndex
	//--------------------------------------------------
	public static final boolean setFrameIndex(Node head, int index, int frame)
	{
		Node searchHead=findNode(head, index);
		Node frameCount	= searchHead;
		
		boolean result=false;

		if(searchHead==null) return true;
		
		for(int i=0;i<frame;++i)
		{
			if(frameCount.parent == null)
			{
				result	= true;
				break;
			}
			
			frameCount	= frameCount.parent;
		}
		
		if(result == false)
		{
			searchHead.left	= frameCount;			
		}
		
		return result;
	}

	//--------------------------------------------------
	// resetFrame
	//--------------------------------------------------
	public static final void resetFrame(Node head, int index)
	{
		Node searchHead=findNode(head, index);

		searchHead.left	= findNode(head, index);
	}
	
	//--------------------------------------------------
	// clearImagesWithPrefix
	//	clear cached images with specific prefix
	//--------------------------------------------------
	public static final void clearImagesWithPrefix(String p_prefix)
	{
		Enumeration keys	= null;
		String key			= null;
		
		keys	= imageCache.keys();
		
		while(keys.hasMoreElements() == true)
		{
			key	= (String)keys.nextElement();
			
			if(key.startsWith(p_prefix) == true)
			{
				imageCache.remove(key);
				spriteCache.clear();
			}
		}
		
		GameCanvas.collectGarbage();
	}
}
