/*
 * Holds the raw strip data of a TIFF image, either as byte arrays in memory or as position and
 * length records pointing into a RandomAccessFile that receives the bytes. Which mode is active
 * follows from the fields: a non-null stripes array means memory mode, while null stripes with a
 * set file means file mode. appendStripeData, getStripeData, getCntStripes and getLength all
 * branch on that same test. bufferData2File moves a non-empty in-memory set to the end of a file
 * and switches the container to file mode for good.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class TiffRawDataContainer {   
	/**
	 * Memory-mode store; set to null once the data has been written to the file, which is what
	 * marks file mode.
	 */
	private byte [][] stripes ;
	private RandomAccessFile fileBuffer;
	private TiffRawDataBufferPointer [] bufferPointer;
	
	public TiffRawDataContainer(){
		stripes = new byte[0][];		
		fileBuffer = null;
		bufferPointer = null;
	}
	
	public TiffRawDataContainer(RandomAccessFile backingBuffer){
		stripes = null;
		fileBuffer = backingBuffer;
		bufferPointer = new TiffRawDataBufferPointer[0];
	}
	
	/**
	 * Each call grows the array by exactly one slot by copying. In file mode the bytes go to the
	 * end of the file, e.g. stripes of 100 and 50 bytes appended to an empty file give records
	 * (0,100) and (100,50).
	 */
	public void appendStripeData(byte [] rawData) throws IOException {
		if (stripes != null){
			byte[] []tmp  = new byte[stripes.length+1][];
			for(int x = 0;x<stripes.length;x++)
				tmp[x] = stripes[x];
			tmp[stripes.length] = rawData;
			stripes = tmp;
		} else {
			if (fileBuffer == null)
				throw new IOException("Can't append StipeData, no destination");
			TiffRawDataBufferPointer [] tmp = new TiffRawDataBufferPointer[bufferPointer.length+1];
				
			
			for(int x=0;x<bufferPointer.length;x++)
				tmp[x] = bufferPointer[x];

			// Seeking to the end is needed because getStripeData moves the file pointer, and
			// writing there would overwrite earlier stripes.
			fileBuffer.seek(fileBuffer.length());
			tmp[bufferPointer.length] = new TiffRawDataBufferPointer(fileBuffer.getFilePointer(),rawData.length);
			fileBuffer.write(rawData);
			
			bufferPointer = tmp;
		}
	}
	
	/**
	 * Returns null for an index at or past the stripe count. In file mode it reads back fresh
	 * bytes from the recorded position.
	 */
	public byte [] getStripeData(int cntStripe) throws IOException {
		if (stripes != null)
			if (cntStripe < stripes.length)
				return stripes[cntStripe];
			else
				return null;

		else if (fileBuffer != null)
			if (cntStripe < bufferPointer.length) {
				byte [] buffer = new byte[bufferPointer[cntStripe].getLength()];
				fileBuffer.seek(bufferPointer[cntStripe].getPosition());
				fileBuffer.read(buffer);
				return buffer;
			} else 
				return null;
		else
			return null;
	}
	
	public int getCntStripes(){
		return (stripes != null)?stripes.length:(bufferPointer != null)?bufferPointer.length:0;
	}
	
	public void bufferData2File(RandomAccessFile backingBuffer) throws IOException{
		// With no stripes, or already in file mode, nothing changes and the file is not adopted.
		if (stripes == null || stripes.length == 0)
			return;
		fileBuffer = backingBuffer;
		fileBuffer.seek(backingBuffer.length());
		
		// Records are built in stripe order, each starting where the previous write ended.
		bufferPointer = new TiffRawDataBufferPointer[stripes.length];
		for(int x = 0;x<stripes.length;x++){
			bufferPointer[x] = new TiffRawDataBufferPointer(fileBuffer.getFilePointer(),stripes[x].length);
			fileBuffer.write(stripes[x]);
		}			
		stripes = null;
	}
	
	/**
	 * Sums the byte lengths of all stripes, e.g. 100 and 50 give 150; an empty container gives 0.
	 */
	public int getLength(){
		int summe = 0;
		if (stripes != null){
			for(int x=0;x<stripes.length;x++){
				byte [] tmp = stripes[x];
				summe += tmp.length;
			}
				
		} else if (bufferPointer != null){
			for(int x=0;x<bufferPointer.length;x++){
				summe += bufferPointer[x].getLength();
			}			
		}
			
		return summe;
	}
}
