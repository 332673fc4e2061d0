package de.ralvilor.shared.archiv.fde;

import com.ser.blueline.FormatException;

import de.ralvilor.bluelineimpl.interfaces.IDescriptorValueTransformator;
import de.ralvilor.bluelineimpl.interfaces.IInternalFaksimFDE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Klasse, die den Faksimile-FDE-Header hält und verwaltet
 *
 */
public class FaksimFDE extends FDE
																			implements
																			IInternalFaksimFDE
{

	/**
	 * serialVersionUid
	 */
	private static final long serialVersionUID = 6944350619136241463L;

	/**
	 * Constant, um den Header-Type für ein Faksimile zu speichern
	 */
	public static final int HEADER_TYPE = 0x01;

	/**
	 * -1 means no known paper code; the default constructor keeps it and getRawFDE writes it as
	 * "A4".
	 */
	private int pageType = -1;

	/**
	 * Boolean-Werte, ob das Parsing des FDEs erfolgreich war
	 */
	private boolean parseOK;

	/**
	 * Endwert des Rahmens in X-Richtung
	 */
	private int xEndFrame;

	/**
	 * Startwert des Rahmens in X-Richtung
	 */
	private int xStartFrame;

	/**
	 * Startwert des Rahmens in Y-Richtung
	 */
	private int yStartFrame;

	/**
	 * Endwert des Rahmens in Y-Richtung
	 */
	private int yEndFrame;

	/**
	 * Drehwinkel des Rahmens
	 */
	private int rotationFrame;

	/**
	 * Drehwinkel des Inhalts
	 */
	private int rotationPage;

	/**
	 * Auflösung der Daten
	 */
	private int resolutionPage;

	/**
	 * Anzahl Bits für einen Dot
	 */
	private int bitsPerDot;

	/**
	 * DotMarker des Faksimiles
	 */
	private int dotMarker;

	/**
	 * Art der Komprimierung
	 */
	private int compression;

	/**
	 * Endwert des Inhalts in X-Richtung
	 */
	private int xEndPage;

	/**
	 * Startwert des Inhalts in X-Richtung
	 */
	private int xStartPage;

	/**
	 * Startwert des Inhalts in Y-Richtung
	 */
	private int yStartPage;

	/**
	 * Endwert des Inhalts in Y-Richtung
	 */
	private int yEndPage;

	/**
	 * Image-Größe - sprich größe der Daten hinter dem FDE
	 */
	private int imageSize;

	/**
	 * Leerer Constructor - parseOK wird auf true gesetzt
	 */
	public FaksimFDE()
	{
		// Nothing is parsed and all coordinates are 0, yet the object counts as valid.
		this.parseOK = true;
	}

	/**
	 * Parsed den gelieferten FDE-Parameter - dann ist dieses Objekt gefüllt
	 * 
	 * @param pFDE zu parsende FDE
	 */
	public FaksimFDE(byte[] pFDE, IDescriptorValueTransformator pDVT)
	{
		// Input that runs past the array end throws an index exception instead of setting parseOK
		// to false.
		this.parseOK = this.parse(pFDE);
	} // Constructor

	/**
	 * Parsed den übergebenen FDE-Parameter
	 * 
	 * @param pFDE zu parsende FDE
	 */
	@Override
	public void setRawData(byte[] pFDE)
	{
		// Only fields of blocks present in the new data are replaced; values from an earlier parse
		// otherwise remain.
		this.parseOK = this.parse(pFDE);
	} // setRawData

	/**
	 * Methode parsed den übergebenen FDE-Parameter - dann ist dieses Objekt gefüllt
	 * 
	 * @param pFDE
	 *          zu parsende FDE
	 * @return true wenn das Parsen erfolgreich war - false, wenn das Parsen nicht
	 *         erfolgreich war
	 */
	private boolean parse(byte[] pFDE)
	{
		// Layout: 2 leading bytes skipped, a 2-byte little-endian block count, then the blocks.
		// Each block starts with a 2-byte length that counts those two bytes.
		int pos = 2;
		int countBlocks = this.getInt(pFDE, pos);
		pos += 2;
		// A block count of zero is a failed parse.
		if (countBlocks > 0)
		{
			for (int i = 0; i < countBlocks; i++)
			{
				int blockLen = this.getInt(pFDE, pos);
				// Stops at the first unknown block type, so later blocks are not read. A block
				// length below 2 makes getBlock throw NegativeArraySizeException.
				if (this.parseBlock(this.getBlock(pFDE, pos, blockLen)) == false)
					return false;
				pos += blockLen;
			}
			return true;
		}
		return false;
	} // parse

	/**
	 * Methode parsed den übergebenen Block nach den Werten
	 * 
	 * @param pBlock
	 *          zu parsender Block
	 * @return true wenn das Parsen erfolgreich war - false, wenn das Parsen nicht
	 *         erfolgreich war
	 */
	private boolean parseBlock(byte[] pBlock)
	{
		// pBlock already lacks the length field; positions start after the 4-char tag.
		String blockType = new String(pBlock, 0, 4);
		int pos = 4;
		if (blockType.equals("FRAM")) //$NON-NLS-1$
		{
			// Skips the 2-byte field that getRawFDE writes as 1 after each tag.
			pos += 2;
			this.setXStartFrame(this.getInt(pBlock, pos));
			pos += 2;
			this.setXEndFrame(this.getInt(pBlock, pos));
			pos += 2;
			this.setYStartFrame(this.getInt(pBlock, pos));
			pos += 2;
			this.setYEndFrame(this.getInt(pBlock, pos));
			pos += 2;
			this.setRotationFrame(this.getInt(pBlock, pos));
			pos += 2;

			// Reading knows only these five codes; any other gives -1.
			String format = new String(pBlock, pos, 2);
			if (format.equals("A5")) //$NON-NLS-1$
			{
				this.setPageType(0);
			}
			else if (format.equals("A4")) //$NON-NLS-1$
			{
				this.setPageType(1);
			}
			else if (format.equals("A3")) //$NON-NLS-1$
			{
				this.setPageType(2);
			}
			else if (format.equals("B4")) //$NON-NLS-1$
			{
				this.setPageType(3);
			}
			else if (format.equals("UD")) //$NON-NLS-1$
			{
				this.setPageType(4);
			}
			else
			{
				this.setPageType(-1);
			}
		}
		else
		{
			if (blockType.equals("PAGE")) //$NON-NLS-1$
			{
				pos += 2;
				this.setRotationPage(this.getInt(pBlock, pos));
				pos += 2;
				this.setResolutionPage(this.getInt(pBlock, pos));
				pos += 2;
				this.setBitsPerDot(this.getInt(pBlock, pos));
				pos += 2;
				this.setDotMarker(this.getInt(pBlock, pos));
				pos += 2;
				this.setCompression(this.getInt(pBlock, pos));
				pos += 2;
				// The image size is the only 4-byte field; all others are 2 bytes.
				this.setImageSize(FaksimFDE.getInt4Bytes(pBlock, pos, 4, true));
				pos += 4;
				this.setXStartPage(this.getInt(pBlock, pos));
				pos += 2;
				this.setXEndPage(this.getInt(pBlock, pos));
				pos += 2;
				this.setYStartPage(this.getInt(pBlock, pos));
				pos += 2;
				this.setYEndPage(this.getInt(pBlock, pos));
			}
			else if ((!blockType.equals("COPA")) && (!blockType.equals("FORM"))) //$NON-NLS-1$//$NON-NLS-2$
			{
				return false;
			}
		}
		return true;
	} // parseBlock

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ser.blueline.IFDE#getFDEType()
	 */
	@Override
	public int getFDEType()
	{
		return FaksimFDE.HEADER_TYPE;
	} // getFDEType

	/**
	 * Methode extrahiert aus dem Eingabe-Byte-Array einen Block
	 * 
	 * @param pIn Eingabe-Byte-Array
	 * @param pPos Startposition innerhalb de Eingabe-Arrays
	 * @param pLen Länge des Blockes
	 * @return Den extrahierten Block-Daten im Byte-Array
	 */
	private byte[] getBlock(byte[] pIn, int pPos, int pLen)
	{
		// Drops the 2-byte length prefix, so the result has pLen - 2 bytes.
		byte[] buffer = new byte[pLen - 2];
		System.arraycopy(pIn, pPos + 2, buffer, 0, pLen - 2);
		return buffer;
	} // getBlock

	/**
	 * Methode liefert die Zahl, die ab der übergebenen Position in pPos steht
	 * 
	 * @param pIn
	 *          Byte-Array
	 * @param pPos
	 *          Startposition im Byte-Array
	 * @return Zahl steht ab Position pPos
	 */
	private int getInt(byte[] pIn, int pPos)
	{
		// Two-byte unsigned little-endian value, range 0 to 65535.
		return FaksimFDE.getInt4Bytes(pIn, pPos, 2, true);
	} // getInt

	/**
	 * Ermittelt eine int-Zahl, die ab der Startposition ohne Vorzeichen im
	 * Byte-Array steht
	 * 
	 * @param pData Byte-Array, aus dem die Zahl extrahiert werden soll
	 * @param pOffset Start-Offset im Byte-Array
	 * @param pLength Länge der Zahl
	 * @param pIntel Little-Endian-Format
	 * @return Ermittelte Zahl
	 */
	public static int getInt4Bytes(byte[] pData, int pOffset, int pLength,
		boolean pIntel)
	{
		int result = 0;

		if (pIntel)
		{ // Von hinten nach vorn
			// Starting at the last byte makes the byte at pOffset the least significant. Example:
			// {0x2C, 0x01} gives 300.
			for (int i = pLength - 1; i >= 0; i--)
			{
				result <<= 8;

				int tmp = (int) pData[pOffset + i];

				// Java bytes are signed; adding 256 turns -1 into 255.
				if (tmp < 0)
					tmp += 256;

				result += tmp;
			}
		}
		else
		{
			for (int i = 0; i < pLength; i++)
			{
				result <<= 8;

				int tmp = (int) pData[pOffset + i];

				if (tmp < 0)
					tmp += 256;

				result += tmp;
			}
		}

		// With pLength 4 a top byte of 0x80 or more gives a negative int; more than 4 bytes shifts
		// out the earliest ones.
		return result;
	} // getInt4Bytes

	/**
	 * @return the parseOK
	 */
	public boolean isParseOK()
	{
		return this.parseOK;
	}

	/**
	 * @return the xEndFrame
	 */
	public int getXEndFrame()
	{
		return this.xEndFrame;
	}

	/**
	 * @param pXEndFrame
	 *          the xEndFrame to set
	 */
	@Override
	public void setXEndFrame(int pXEndFrame)
	{
		this.xEndFrame = pXEndFrame;
	}

	/**
	 * @return the xStartFrame
	 */
	public int getXStartFrame()
	{
		return this.xStartFrame;
	}

	/**
	 * @param pXStartFrame
	 *          the xStartFrame to set
	 */
	@Override
	public void setXStartFrame(int pXStartFrame)
	{
		this.xStartFrame = pXStartFrame;
	}

	/**
	 * @return the yStartFrame
	 */
	public int getYStartFrame()
	{
		return this.yStartFrame;
	}

	/**
	 * @param pYStartFrame
	 *          the yStartFrame to set
	 */
	@Override
	public void setYStartFrame(int pYStartFrame)
	{
		this.yStartFrame = pYStartFrame;
	}

	/**
	 * @return the yEndFrame
	 */
	public int getYEndFrame()
	{
		return this.yEndFrame;
	}

	/**
	 * @param pYEndFrame
	 *          the yEndFrame to set
	 */
	@Override
	public void setYEndFrame(int pYEndFrame)
	{
		this.yEndFrame = pYEndFrame;
	}

	/**
	 * @return the rotationFrame
	 */
	@Override
	public int getRotationFrame()
	{
		return this.rotationFrame;
	}

	/**
	 * @param pRotationFrame
	 *          the rotationFrame to set
	 */
	@Override
	public void setRotationFrame(int pRotationFrame)
	{
		this.rotationFrame = pRotationFrame;
	}

	/**
	 * Ermittelt den Papier-Typ
	 * 
	 * @return Papier-Typ
	 */
	public int getPageType()
	{
		return this.pageType;
	} // getPageType

	/**
	 * Setzt den Papier-Typ
	 * 
	 * @param pPageType Papier-Typ
	 */
	@Override
	public void setPageType(int pPageType)
	{
		this.pageType = pPageType;
	} // setPageType

	/**
	 * Ermittelt die Differenz aus End- und Startwert des Rahmens in X-Richtung
	 * 
	 * @return Ausdehnung des Rahmens in X-Richtung
	 */
	@Override
	public int getXResolution()
	{
		// Example: a frame from 0 to 1728 gives 1728; an end below the start gives a negative
		// value.
		return this.getXEndFrame() - this.getXStartFrame();
	} // getXResolution

	/**
	 * Ermittelt die Differenz aus End- und Startwert des Rahmens in Y-Richtung
	 * 
	 * @return Ausdehnung des Rahmens in Y-Richtung
	 */
	@Override
	public int getYResolution()
	{
		return this.getYEndFrame() - this.getYStartFrame();
	} // getYResolution

	/**
	 * @return the rotationPage
	 */
	@Override
	public int getRotationPage()
	{
		return this.rotationPage;
	}

	/**
	 * @param pRotationPage
	 *          the rotationPage to set
	 */
	@Override
	public void setRotationPage(int pRotationPage)
	{
		this.rotationPage = pRotationPage;
	}

	/**
	 * @return the resolutionPage
	 */
	@Override
	public int getResolutionPage()
	{
		return this.resolutionPage;
	}

	/**
	 * @param pResolutionPage
	 *          the resolutionPage to set
	 */
	@Override
	public void setResolutionPage(int pResolutionPage)
	{
		this.resolutionPage = pResolutionPage;
	}

	/**
	 * @return the bitsPerDot
	 */
	public int getBitsPerDot()
	{
		return this.bitsPerDot;
	}

	/**
	 * @param pBitsPerDot
	 *          the bitsPerDot to set
	 */
	@Override
	public void setBitsPerDot(int pBitsPerDot)
	{
		this.bitsPerDot = pBitsPerDot;
	}

	/**
	 * @return the dotMarker
	 */
	@Override
	public int getDotMarker()
	{
		return this.dotMarker;
	}

	/**
	 * @param pDotMarker
	 *          the dotMarker to set
	 */
	@Override
	public void setDotMarker(int pDotMarker)
	{
		this.dotMarker = pDotMarker;
	}

	/**
	 * @return the compression
	 */
	@Override
	public int getCompression()
	{
		return this.compression;
	}

	/**
	 * @param pCompression
	 *          the compression to set
	 */
	@Override
	public void setCompression(int pCompression)
	{
		this.compression = pCompression;
	}

	/**
	 * @return the xEndPage
	 */
	@Override
	public int getXEndPage()
	{
		return this.xEndPage;
	}

	/**
	 * @param pXEndPage
	 *          the xEndPage to set
	 */
	@Override
	public void setXEndPage(int pXEndPage)
	{
		this.xEndPage = pXEndPage;
	}

	/**
	 * @return the xStartPage
	 */
	@Override
	public int getXStartPage()
	{
		return this.xStartPage;
	}

	/**
	 * @param pXStartPage
	 *          the xStartPage to set
	 */
	@Override
	public void setXStartPage(int pXStartPage)
	{
		this.xStartPage = pXStartPage;
	}

	/**
	 * @return the yStartPage
	 */
	public int getYStartPage()
	{
		return this.yStartPage;
	}

	/**
	 * @param pYStartPage
	 *          the yStartPage to set
	 */
	@Override
	public void setYStartPage(int pYStartPage)
	{
		this.yStartPage = pYStartPage;
	}

	/**
	 * @return the yEndPage
	 */
	public int getYEndPage()
	{
		return this.yEndPage;
	}

	/**
	 * @param pYEndPage
	 *          the yEndPage to set
	 */
	@Override
	public void setYEndPage(int pYEndPage)
	{
		this.yEndPage = pYEndPage;
	}

	/**
	 * @param pImageSize
	 *          the imageSize to set
	 */
	@Override
	public void setImageSize(int pImageSize)
	{
		this.imageSize = pImageSize;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see FDE#getRawFDE(IDescriptorValueTransformator)
	 */
	@Override
	public byte[] getRawFDE(IDescriptorValueTransformator pDVT)
		throws FormatException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			// Mirrors parse: 2 bytes that parse skips, then block count 3 for FRAM, PAGE and COPA.
			out.write(FaksimFDE.get2Bytes4Int(1));

			out.write(FaksimFDE.get2Bytes4Int(3));
			// Block length counts its own field: 2 + 4 tag + 2 + 5 × 2 values + 2 format chars =
			// 20.
			out.write(FaksimFDE.get2Bytes4Int(20));

			out.write("FRAM".getBytes()); //$NON-NLS-1$

			// The 2-byte field after each tag, skipped by parseBlock.
			out.write(FaksimFDE.get2Bytes4Int(1));
			// Values are cut to 16 bits; negative coordinates or ones above 65535 do not read back
			// unchanged.
			out.write(FaksimFDE.get2Bytes4Int(this.getXStartFrame()));
			out.write(FaksimFDE.get2Bytes4Int(this.getXEndFrame()));
			out.write(FaksimFDE.get2Bytes4Int(this.getYStartFrame()));
			out.write(FaksimFDE.get2Bytes4Int(this.getYEndFrame()));
			out.write(FaksimFDE.get2Bytes4Int(this.getRotationFrame()));
			switch (this.getPageType())
			{
				case 2:
					out.write("A3".getBytes()); //$NON-NLS-1$
					break;
				case 1:
					out.write("A4".getBytes()); //$NON-NLS-1$
					break;
				case 0:
					out.write("A5".getBytes()); //$NON-NLS-1$
					break;
				case 3:
					out.write("B4".getBytes()); //$NON-NLS-1$
					break;
				case 4:
					out.write("UD".getBytes()); //$NON-NLS-1$
					break;
				// Page types without a code, including the default -1, are written as A4 and read
				// back as 1.
				default:
					out.write("A4".getBytes()); //$NON-NLS-1$
					break;

			}
			// PAGE length: 2 + 4 + 2 + 5 × 2 + 4 image size + 4 × 2 = 30.
			out.write(FaksimFDE.get2Bytes4Int(30));
			out.write("PAGE".getBytes()); //$NON-NLS-1$
			out.write(FaksimFDE.get2Bytes4Int(1));
			out.write(FaksimFDE.get2Bytes4Int(this.getRotationPage()));
			out.write(FaksimFDE.get2Bytes4Int(this.getResolutionPage()));
			out.write(FaksimFDE.get2Bytes4Int(this.getBitsPerDot()));
			out.write(FaksimFDE.get2Bytes4Int(this.getDotMarker()));
			out.write(FaksimFDE.get2Bytes4Int(this.getCompression()));

			// Four bytes low byte first, matching getInt4Bytes with length 4 on read.
			out.write(FaksimFDE.get4Bytes4Int(this.imageSize));

			out.write(FaksimFDE.get2Bytes4Int(this.getXStartPage()));
			out.write(FaksimFDE.get2Bytes4Int(this.getXEndPage()));
			out.write(FaksimFDE.get2Bytes4Int(this.getYStartPage()));
			out.write(FaksimFDE.get2Bytes4Int(this.getYEndPage()));
			// COPA-Block
			out.write(FaksimFDE.get2Bytes4Int(22));
			// The length 22 written just above is 2 + 4 + 8 × 2; the eight fixed values are
			// ignored by parse.
			out.write("COPA".getBytes()); //$NON-NLS-1$
			out.write(FaksimFDE.get2Bytes4Int(0));
			out.write(FaksimFDE.get2Bytes4Int(0));
			out.write(FaksimFDE.get2Bytes4Int(80));
			out.write(FaksimFDE.get2Bytes4Int(80));
			out.write(FaksimFDE.get2Bytes4Int(60));
			out.write(FaksimFDE.get2Bytes4Int(2000));
			out.write(FaksimFDE.get2Bytes4Int(20));
			out.write(FaksimFDE.get2Bytes4Int(48));
			out.close();

			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new FormatException(e);
		}
	} // getRawFDE

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Rotation Frame:" + this.getRotationFrame() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("X-Start  Frame:" + this.getXStartFrame() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("X-End  Frame:" + this.getXEndFrame() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("Y-Start  Frame:" + this.getYStartFrame() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("Y-End  Frame:" + this.getYEndFrame() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("Rotation Page:" + this.getRotationPage() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("X-Start  Page:" + this.getXStartPage() + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("X-End  Page:" + this.getXEndPage() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("Y-Start  Page:" + this.getYStartPage() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("Y-End  Page:" + this.getYEndPage() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		return buffer.toString();
	}

} // Class FaksimFDE
