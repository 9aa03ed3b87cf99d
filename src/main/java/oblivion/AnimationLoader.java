package oblivion;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Parses packed animation files into a chain of class_3 entries and keeps the decoded images in
 * static caches shared by every caller. Entries are linked through field_172; the frames of one
 * animation are linked through field_170.
 */
public final class AnimationLoader
{
	/**
	 * Keyed by the full image path. drawFrame reads images only from here, so clearing it blanks
	 * every frame that is still referenced.
	 */
	private static Hashtable imageCache	= new Hashtable();
	private static Hashtable spriteCache = new Hashtable();
	
	/**
	 * Both counters are reset at the start of each load and feed the progress value passed to
	 * class_1.method_54. They are bytes, so they wrap after 127 images.
	 */
	private static byte loadedCount	= 0;
	private static byte totalCount	= 0;
	
	public static final void clearImageCache()
	{
		imageCache.clear();
	}

	//--------------------------------------------------
	// loadAnimation
	//--------------------------------------------------
	public static final class_3 loadAnimation(String p_filename)
	{
		// File layout: one prefix-length byte and the prefix, then entries until the end. Each
		// entry holds an id byte, a path-length byte, the path, a field block, a palette-count
		// byte, the palette, an animation-count byte, and the animation records.
		class_3 cmlHead	= null;
		class_3 cmlPtr	= null;
		class_3 temp	= null;
		
		String[] id_to_filename	= new String[255];
		// Only 50 palette slots exist, so an entry that carries a palette must have an effective
		// id below 50.
		int[][] id_to_palette	= new int[50][];
		int[]	fields			= new int[10];
		int[]	fields2			= new int[10];
		int[]	fields3			= new int[10];
		
		int		size			= class_1.method_53(p_filename);
		
		int		offset			= 0;
		int		count2			= 0;
		int		fieldMap		= 0;
		char	c				= 0;
		int		id				= 0;
		
		byte[]	buffer			= new byte[size];
		loadedCount	= 0;
		totalCount	= 0;

		System.arraycopy( class_1.field_35, 0, buffer, 0, size );
		
		// extract animation prefix
		String prefix	= "";

		int pathLength	= buffer[0]&0xFF;
		if(pathLength > '\0')
		{
			prefix	= new String(buffer, 1, pathLength);
		}

		// The loop ends only when offset lands exactly on size. A miscounted length runs past the
		// buffer and throws ArrayIndexOutOfBoundsException.
		offset	= 1+pathLength;

		while(offset != size)
		{	
			id	= buffer[offset++]&0xFF;
			pathLength	= buffer[offset++]&0xFF;			

			c	= (char)(pathLength);

			String commandString	= new String(buffer, offset, c);

			// A relative path is appended to the prefix, so prefix "/a/" and "b.png" give
			// "/a/b.png".
			if(!commandString.startsWith("/"))
			{
				commandString	= prefix + commandString;
			}
			
			//--------------------------------------------------
			// read field mask
			//--------------------------------------------------
			offset += c;
			
			// This is a 16-bit big-endian mask. Bits 0x200 down to 0x1 select fields[0] to
			// fields[9], and only the selected fields consume bytes, in that order. Fields 1 and 2
			// take two unsigned bytes, fields 0, 3 and 4 take one unsigned byte, and fields 5 to 9
			// take one signed byte. For example, mask 0x0210 reads 2 bytes, one for fields[0] and
			// one for fields[5].
			fieldMap	= (((buffer[offset++]&0xFF)<<8)&(0xFF<<8));
			fieldMap	|= (((buffer[offset++]&0xFF)<<0));
			
			// Clearing first stops unselected fields from keeping the previous entry's values.
			for(int f=0;f<fields.length;++f)
			{
				fields[f]	= 0;
				fields2[f]	= 0;
				fields3[f]	= 0;
			}
			
			if((fieldMap&0x200) > 0)
			{
				fields[0] =(char)(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x100) > 0)
			{
				fields[1] =(char)(buffer[offset++]&0xFF)<<8|(char)(buffer[offset++]&0xFF)<<0;
			}
			if((fieldMap&0x80) > 0)
			{
				fields[2] =(char)(buffer[offset++]&0xFF)<<8|(char)(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x40) > 0)
			{
				fields[3] =(char)(buffer[offset++]&0xFF);
			}
			if((fieldMap&0x20) > 0)
			{
				fields[4] =(char)(buffer[offset++]&0xFF);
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
			
			id_to_filename[fields[0]]	= new String(commandString);
			
			// Each palette entry is two 24-bit RGB values, or 6 bytes. A count of 2 reads 12 bytes
			// into 4 ints.
			c	= (char)(buffer[offset++]&0xFF);
			
            // palette
            int[] tempPalette       = new int[c*2];
            
            int		ptr				= 0;
			for( int i = 0; i < c; ++i )
			{
                tempPalette[ptr++]  = (int)((char)(buffer[offset++]&0xFF)<<16|(char)(buffer[offset++]&0xFF)<<8|(char)(buffer[offset++]&0xFF)<<0);
                tempPalette[ptr++]  = (int)((char)(buffer[offset++]&0xFF)<<16|(char)(buffer[offset++]&0xFF)<<8|(char)(buffer[offset++]&0xFF)<<0);
			}
            
            // The slot is left null for entries without a palette.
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
			// Its size comes from the image and overrides fields 3 and 4.
			if( c == 0 )
			{
				if(cmlHead==null){
					cmlHead	= new class_3();
					cmlPtr	= cmlHead;
				}
				else	
				{
					cmlPtr.field_172	= new class_3();
					cmlPtr				= cmlPtr.field_172;
				}

				applyFields(fields, cmlPtr);
				cmlPtr.field_159		= commandString;
				cmlPtr.field_171				= cmlPtr;
				cmlPtr.field_168				= (short)img.getWidth();
				cmlPtr.field_169				= (short)img.getHeight();
				
				continue;
			}
			
			// n-animations
			for(int i=0;i<c;++i)
			{
				//--------------------------------------------------
				// read animation fields
				//--------------------------------------------------
				offset	= readFields(buffer, offset, fields2);				
				
				// Each animation gets its own list node. That node is also its first frame, and
				// its current frame starts at itself.
				if(cmlHead==null)
				{
					cmlHead	= new class_3();
					cmlPtr	= cmlHead;
				}
				else
				{
					cmlPtr.field_172	= new class_3();
					cmlPtr				= cmlPtr.field_172;
				}
				
				cmlPtr.field_171	= cmlPtr;

				// This is a signed byte, so a count above 127 reads negative and the animation
				// gets no frames.
				count2		= buffer[offset++];				
				temp		= cmlPtr;
				
				for(int j=0;j<count2;++j)
				{
					offset	= readFields(buffer, offset, fields3);				
					
					applyFields(fields3, temp);
					
					// The animation's id and loop flag (fields2[0], fields2[7]) replace the
					// per-frame values. findNode matches on field_160 and advance loops on
					// field_163.
					temp.field_160	= (byte)fields2[0];
					temp.field_163	= (byte)fields2[7];
											
					temp.field_159				= commandString;
					// Marks the node as an animation frame, so drawFrame clips it out of the
					// image.
					temp.field_165				= 1;
					
					
					// The last frame keeps a null field_170. advance and setFrameIndex treat that
					// as the end of the animation.
					if(j<count2-1) {
						temp.field_170	= new class_3();
						temp			= temp.field_170;
					}
				}				

			} 
		}

		// Drops the raw file data and reports full progress.
		class_1.field_35	= null;
		class_1.method_54( 100 );

		return cmlHead;
	}

	private static final void applyFields( int[] p_fields, class_3 p_frame )
	{
		// fields[7] and fields[9] are not copied here. The short casts wrap values above 32767, so
		// 0xFFFF in fields[1] becomes -1.
		p_frame.field_160		= (byte)	p_fields[0];
		p_frame.field_166			= (short)	p_fields[1];
		p_frame.field_167 			= (short)	p_fields[2];
		p_frame.field_168		= (short)	p_fields[3];
		p_frame.field_169		= (short)	p_fields[4];
		p_frame.field_161			= (byte)	p_fields[5];
		p_frame.field_162			= (byte)	p_fields[6];
		p_frame.field_164		= (byte)	p_fields[8];
	}

	//--------------------------------------------------
	// loadImage
	//--------------------------------------------------
	private static final Image loadImage(String p_filename, int[] p_palette)
	{
		// A failed load is not cached, so it is retried on the next request. Every call counts
		// toward progress, whether the image came from the cache or not.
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

		class_1.method_54( ++loadedCount * 100 / totalCount );

		return img;
	}

	private static final int readFields( byte[] p_buffer, int p_offset, int[] p_elements)
	{
		// This uses the same mask layout as the entry header in loadAnimation. It returns the
		// offset just past the last byte consumed.
		int offset = p_offset;

			int fieldMap	=((p_buffer[offset++]&0xFF)<<8)&(0xFF<<8);
			fieldMap|=((p_buffer[offset++]&0xFF)<<0);

			for(int i=0;i<p_elements.length;++i)
			{				
				p_elements[i]	= 0;
			}

			if((fieldMap&0x200) > 0)
			{
				p_elements[0] =(char)(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x100) > 0)
			{
				p_elements[1] =(char)(p_buffer[offset++]&0xFF)<<8|(char)(p_buffer[offset++]&0xFF)<<0;
			}
			if((fieldMap&0x80) > 0)
			{
				p_elements[2] =(char)(p_buffer[offset++]&0xFF)<<8|(char)(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x40) > 0)
			{
				p_elements[3] =(char)(p_buffer[offset++]&0xFF);
			}
			if((fieldMap&0x20) > 0)
			{
				p_elements[4] =(char)(p_buffer[offset++]&0xFF);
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
	private static final class_3 findNode(class_3 p_node, int p_id)
	{
		// This is a linear walk of the field_172 chain only, so later frames are never matched.
		// field_160 is a signed byte, and drawFrame casts ids to match: 200 becomes -56.
		class_3 searchHead=p_node;
		
		while(searchHead!=null)
		{
			if(searchHead.field_160==p_id){
				return searchHead;
			}
			
			searchHead=searchHead.field_172;
		}		
		
		return null;
	}
	
	private static final int[] buildCrcTable()
	{
		// Builds the 256-entry lookup table for reflected CRC-32 with polynomial 0xEDB88320.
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
	public static final int drawFrame(Graphics g, class_3 p_cmlanimation, int p_id, int xPos, int yPos)
	{
		// Returns the current frame's width, or 0 when the id is absent.
		class_3 currentFrame	= findNode(p_cmlanimation, (byte)p_id);
		
		int currentX=0;
		int currentY=0;
		int drawWidth=0;
		int drawHeight=0;
				
		if(null==currentFrame || null==currentFrame.field_171) return 0;

		String commandString = currentFrame.field_159;

		Image img = ((Image)imageCache.get(commandString));

		class_3 frame = null;

		frame	= currentFrame.field_171;
		

		if(frame.field_165 == 0)
		{
			// Static nodes are drawn as the whole image at the node offset.
			g.drawImage(img, xPos+frame.field_161, yPos+frame.field_162, 0);
		}
		else
		{
			currentX	= xPos+frame.field_161;
			currentY	= yPos+frame.field_162;
			
			// The frame is drawn only if its top-left corner is before the right and bottom
			// limits. The clip is the frame size, capped to those limits.
			if(currentX<class_1.field_27 && currentY<class_1.field_28)
				
			{
				drawWidth	= (class_1.field_27 < frame.field_168) ? class_1.field_27 : frame.field_168;
				drawHeight	= (class_1.field_28 < frame.field_169) ? class_1.field_28 : frame.field_169;
					
				g.setClip(currentX, currentY, drawWidth, drawHeight);
				g.clipRect(currentX, currentY, drawWidth, drawHeight);
					
				if(frame.field_164 == 1)
				{
					// mirrored frames are drawn through a cached sprite
					Sprite sprite = (Sprite)spriteCache.get(commandString);
					
					if( sprite == null )
					{
						try
						{
							// There is one cached sprite per image path, always mirrored, shared
							// by every frame cut from that image.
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
					// right edge. Take a 100-wide image and a 20-wide frame at x 40 with field_161
					// 0: the sprite sits at xPos-40, so the frame lands at xPos.
					sprite.setPosition(((xPos+(frame.field_168))-(img.getWidth())+frame.field_166)+frame.field_161, (yPos-frame.field_167)+frame.field_162);
					sprite.paint(g);
				}
				else
				{

					// The sheet is shifted left and up by the frame origin, so only that region
					// shows through the clip.
					g.drawImage(img, ((xPos-frame.field_166)+(frame.field_161)), (yPos-frame.field_167)+(frame.field_162), 0);
				}

				// Restores the full clip for later drawing.
				g.setClip(0,0,class_1.field_27, class_1.field_28);
			}
		}
		
		return frame.field_168;			
	}

	//--------------------------------------------------
	// getWidth
	//--------------------------------------------------
	public static final int getWidth(class_3 p_frames, int p_id)
	{
		int result	= 0;

		try
		{
			// A missing id throws NullPointerException, which is caught and returned as 0.
			result	= (int)findNode(p_frames, (byte)p_id).field_168;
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
	public static final int getHeight(class_3 p_frames, int p_id)
	{
		int result	= 0;

		try
		{
			result	= (int)findNode(p_frames, (byte)p_id).field_169;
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
	public static final boolean advance(class_3 head, int index)
	{
		// Steps the current frame forward. At the end, loop flag 1 wraps to the first frame;
		// otherwise the animation stays on its last frame and returns true. It also returns true
		// when the id is absent.
		class_3 searchHead=findNode(head, index);
		
		class_3 prev		= null;
		boolean complete	= false;		
		
		if( searchHead == null)
		{
			complete	= true;
		}
		else
		{
			prev									= searchHead.field_171;
			searchHead.field_171					= searchHead.field_171.field_170;
			
			if(searchHead.field_171==null)
			{
				if(searchHead.field_163 == 1)
				{
					searchHead.field_171		= findNode(head, index);
				}
				else
				{
					searchHead.field_171	= prev;
					complete				= true;
				}
			}
		}
		
		return complete;
	}

	//--------------------------------------------------
	// setFrameIndex
	//--------------------------------------------------
	public static final boolean setFrameIndex(class_3 head, int index, int frame)
	{
		// Counts frame steps from the first frame. With 3 frames, frame 2 selects the third and
		// frame 3 returns true without changing anything. A value of 0 or less selects the first
		// frame.
		class_3 searchHead=findNode(head, index);
		class_3 frameCount	= searchHead;
		
		boolean result=false;

		if(searchHead==null) return true;
		
		for(int i=0;i<frame;++i)
		{
			if(frameCount.field_170 == null)
			{
				result	= true;
				break;
			}
			
			frameCount	= frameCount.field_170;
		}
		
		if(result == false)
		{
			searchHead.field_171	= frameCount;			
		}
		
		return result;
	}

	//--------------------------------------------------
	// resetFrame
	//--------------------------------------------------
	public static final void resetFrame(class_3 head, int index)
	{
		class_3 searchHead=findNode(head, index);

		// The node found is the animation's first frame, so this rewinds it.
		searchHead.field_171	= findNode(head, index);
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
				// Sprites wrap cached images, so any removed image clears all of them.
				spriteCache.clear();
			}
		}
		
		class_1.method_27();
	}
}
