/*
 * Reads one binary classpath resource and extracts tagged sections from it into public arrays and
 * fields. setPath stores the path, computes the image prefix and clears any cached bytes. Each
 * parse method then reads and caches the whole resource if needed and finds its section with
 * findMarker, which looks for a 0xFF byte followed by the tag. It then reads big-endian shorts
 * from the byte just after the tag. The tags are 1 for the header, 12 for the extra bytes, 2 for
 * images, 3 for rects, 7 for cells and 11 for slots, and the parse methods may run in any order
 * once a path is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

	public ImageEntry[] images;
	public Frame[] rects;
	public Cell[][] cells;
	private Bounds[][] slots;
	/**
	 * Shared cache of the resource bytes; every parse method reuses it until setPath clears it.
	 */
	private byte[] data;
	public int originX;
	public int originY;
	public int spanX;
	public int spanY;
	/**
	 * One byte per entry of tag 12, each kept as the low 8 bits of a short.
	 */
	private byte[] extra;

	private String path;
	/**
	 * Parent of path, put in front of every image path by parseImages.
	 */
	private String prefix;

	public final void setPath(String newPath) {
		path = newPath;
		prefix = Util.parentPath(newPath);
		// Clearing the cache makes the next parse call read the new resource instead of reusing
		// the old bytes.
		data = null;
	}

	/**
	 * Reads a classpath resource fully. A non-positive available() count falls back to a 256-byte
	 * chunked copy until end of stream; otherwise exactly that many bytes are read.
	 * Returns null if an IOException occurs.
	 */
	private byte[] readResource(String name) {
		byte[] bytes = null;

		try {
			InputStream in;
			int available;
			// available() is only an estimate, so a result of 0 leads to a copy of the stream in
			// 256-byte chunks until read returns -1.
			if((available = (in = this.getClass().getResourceAsStream(name)).available()) <= 0) {
				ByteArrayOutputStream out = new ByteArrayOutputStream(256);
				byte[] buffer = new byte[256];
				int read;

				while((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				bytes = out.toByteArray();
			} else {
				bytes = new byte[available];
				new DataInputStream(in).readFully(bytes);
			}

			in.close();
		} catch(IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	// Returns the index of the id byte of the first 0xFF,id pair in the data, or -1.
	private int findMarker(int id) {
		// Uses a two-byte sliding window. For data {0x10, 0xFF, 0x02} and id 2, the window holds
		// [0x10, 0x00] at index 0, [0x10, 0xFF] at index 1, then shifts to [0xFF, 0x02] at index
		// 2, so the method returns 2.
		int position = -1;
		byte[] pair = new byte[2];
		int count = 0;
		int index = 0;

		// If data is null, the method returns -1, and every parse method then skips its section
		// but still returns true.
		while(this.data != null && index < this.data.length) {
			byte current = this.data[index];
			if(count <= 1) {
				pair[count++] = current;
			} else {
				pair[0] = pair[1];
				pair[1] = current;
			}

			// The first match in the data wins, even when the 0xFF and tag bytes lie inside
			// another section's payload.
			if(pair[0] == -1 && pair[1] == id) {
				position = index;
				break;
			}

			++index;
		}

		return position;
	}

	public final boolean parseHeader() {
		if(this.path == null) {
			return false;
		} else {
			try {
				if(this.data == null) {
					this.data = this.readResource(this.path);
				}

				int headerPos = this.findMarker(1);
				int extraPos = this.findMarker(12);
				if(headerPos >= 0) {
					// Reading starts one byte past the tag, where the section's shorts begin.
					ByteArrayInputStream bytesIn = new
							ByteArrayInputStream(this.data, headerPos + 1, this.data.length - headerPos - 1);
					DataInputStream in = new DataInputStream(bytesIn);
					this.originX = in.readShort();
					this.originY = in.readShort();
					this.spanX = in.readShort();
					this.spanY = in.readShort();
					in.close();
					bytesIn.close();
				}

				short count;
				if(extraPos >= 0) {
					ByteArrayInputStream extraBytes = new
							ByteArrayInputStream(this.data, extraPos + 1, this.data.length - extraPos - 1);
					DataInputStream extraIn;
					// If the count is zero or negative, extra keeps its earlier value.
					if((count = (extraIn = new
							DataInputStream(extraBytes)).readShort()) > 0) {
						this.extra = new byte[count];

						for(int k = 0; k < count; ++k) {
							// The cast keeps only the low byte; for example, a stored 300 becomes
							// 44.
							this.extra[k] = (byte)extraIn.readShort();
						}
					}

					extraIn.close();
					extraBytes.close();
				}

				// Returns true even when neither section was found, so true does not mean any
				// field was set.
				return true;
			} catch(IOException e) {
				// An EOFException from a truncated section also lands here, and any fields already
				// assigned keep their new values.
				e.printStackTrace();
				return false;
			}
		}
	}

	public final boolean parseImages() {
		if(this.path == null) {
			return false;
		} else {
			int pos;
			try {
				if(this.data == null) {
					this.data = this.readResource(this.path);
				}

				if((pos = this.findMarker(2)) >= 0) {
					ByteArrayInputStream bytesIn = new
							ByteArrayInputStream(this.data, pos + 1, this.data.length - pos - 1);
					DataInputStream in;
					short count;
					if((count = (in = new
							DataInputStream(bytesIn)).readShort()) > 0) {
						// If the count is zero or negative, images is left as it was and the loop
						// below does not run.
						this.images = new ImageEntry[count];
					}

					for(int i = 0; i < count; ++i) {
						this.images[i] = new ImageEntry();
						this.images[i].kind = (byte)in.readShort();
						this.images[i].path = in.readUTF();
						// Builds the final path. For "img/a.ps", a slash is added to give
						// "/img/a.ps", then the prefix is put in front, and the ".ps" suffix is
						// replaced as shown below. An empty stored path makes substring throw
						// StringIndexOutOfBoundsException, which this catch does not handle.
						if(!(this.images[i].path.substring(0, 1)).equals("/")) {
							ImageEntry image = this.images[i];
							StringBuffer slashed;
							(slashed = new StringBuffer("/")).append(this.images[i].path);
							image.path = slashed.toString();
						}

						ImageEntry image = this.images[i];
						StringBuffer prefixed;
						(prefixed = new StringBuffer(String.valueOf(this.prefix))).append(this.images[i].path);
						image.path = prefixed.toString();
						// Cuts the path at the first ".ps" anywhere and appends ".png", so "a.psd"
						// also becomes "a.png".
						if((pos = this.images[i].path.indexOf(".ps")) != -1) {
							String base = this.images[i].path.substring(0, pos);
							this.images[i].path = new StringBuffer(String.valueOf(base)).append(".png").toString();
						}
					}

					in.close();
					bytesIn.close();
				}

				return true;
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public final boolean parseRects() {
		if(this.path == null) {
			return false;
		} else {
			int pos;
			try {
				if(this.data == null) {
					this.data = this.readResource(this.path);
				}

				if((pos = this.findMarker(3)) >= 0) {
					ByteArrayInputStream bytesIn = new
							ByteArrayInputStream(this.data, pos + 1, this.data.length - pos - 1);
					DataInputStream in;
					short count;
					if((count = (in = new
							DataInputStream(bytesIn)).readShort()) > 0) {
						this.rects = new Frame[count];
					}

					for(int i = 0; i < count; ++i) {
						this.rects[i] = new Frame();
						// Each entry is eight shorts (16 bytes), read in the order the fields are
						// assigned here.
						this.rects[i].srcX = in.readShort();
						this.rects[i].srcY = in.readShort();
						this.rects[i].srcW = in.readShort();
						this.rects[i].srcH = in.readShort();
						this.rects[i].dstX = in.readShort();
						this.rects[i].dstY = in.readShort();
						this.rects[i].frameW = in.readShort();
						this.rects[i].frameH = in.readShort();
					}

					in.close();
					bytesIn.close();
				}

				return true;
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public final boolean parseCells() {
		if(this.path == null) {
			return false;
		} else {
			int pos;
			try {
				if(this.data == null) {
					this.data = this.readResource(this.path);
				}

				if((pos = this.findMarker(7)) >= 0) {
					ByteArrayInputStream bytesIn = new
							ByteArrayInputStream(this.data, pos + 1, this.data.length - pos - 1);
					DataInputStream in = new DataInputStream(bytesIn);
					// From here on, pos holds the number of rows rather than the marker position.
					pos = in.readShort();
					this.cells = new Cell[pos][];

					for(int row = 0; row < pos; ++row) {
						short rowLength = in.readShort();
						// Rows are read with their own lengths, so the cells array can be jagged.
						this.cells[row] = new Cell[rowLength];

						for(int col = 0; col < rowLength; ++col) {
							this.cells[row][col] = new Cell();
							this.cells[row][col].rect = in.readShort();
							this.cells[row][col].x = in.readShort();
							this.cells[row][col].y = in.readShort();
						}
					}

					in.close();
					bytesIn.close();
				}

				return true;
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public final boolean parseSlots() {
		if(this.path == null) {
			return false;
		} else {
			int pos;
			try {
				if(this.data == null) {
					this.data = this.readResource(this.path);
				}

				if((pos = this.findMarker(11)) >= 0) {
					ByteArrayInputStream bytesIn = new
							ByteArrayInputStream(this.data, pos + 1, this.data.length - pos - 1);
					DataInputStream in = new DataInputStream(bytesIn);
					// Row count; each entry below takes five shorts, or 10 bytes.
					pos = in.readShort();
					this.slots = new Bounds[pos][];

					for(int row = 0; row < pos; ++row) {
						short rowLength = in.readShort();
						this.slots[row] = new Bounds[rowLength];

						for(int col = 0; col < rowLength; ++col) {
							this.slots[row][col] = new Bounds();
							this.slots[row][col].left = in.readShort();
							this.slots[row][col].top = in.readShort();
							this.slots[row][col].right = in.readShort();
							this.slots[row][col].bottom = in.readShort();
							// fifth value of each entry is skipped
							in.readShort();
						}
					}

					in.close();
					bytesIn.close();
				}

				return true;
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
