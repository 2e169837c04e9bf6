package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the FD Select data: maps each glyph index to the Font DICT number from the CFF FD Array.
 * <p>
 * When the font is subsetted, the FD Select data must be reduced to the selected glyphs and the FDIndex
 * values may have to be remapped over the unused FD Array entries.
 * <h2>Data Structure</h2>
 * <pre>
FDSelect data is an array with an FDIndex value for each Glyph.
The FDIndex indicates which font dict of the FDArray applies to the glyph.

Embedding subsetted Fonts 
-------------------------
For each FontSet, a new FDSelect table is created with entries just for the included glyphs assigned with 
the remapped FDIndex (some of the FDArray entries might not be used).

FDSelect Storage Formats:
-------------------------
format 0 - one entry for each glyph:
1 byte	uint8 = 0
	then an array of uint8, one for each glyph

format 3 - more compact - uses ranges of glyphs that map to the same FDIndex:
1 byte 	uint8 = 3
2 bytes	uint16 number of ranges
and then repeat for ranges:
	2 bytes uint16 first glyph index of the range
	1 byte uint8 FDIndex
2 bytes	uint16 final sentinel value (i.e. 1 beyond the last glyph number)
</pre>
 */
public class FDSelect extends DataBlock{

  /**
   * glyphCount bounds every glyph loop and every subsetRequest lookup; fdCount is the exclusive
   * upper bound for a valid FDIndex.
   */
  private int glyphCount, fdCount;
  /**
   * Set only by readFDSelect and writeFDSelect, so remapFDIndices and getUsedFDs need one of them
   * to have run first.
   */
  private  boolean[] fdUsed;

  /**
   * Sets up the FDSelect data.
   * 
   * @param offset the offset from which the FDSelect data will be read from stream
   * @param length the length of the FDSelect table
   * @param data the buffer containing the data
   * @param glyphCount the total number of glyphs in the font
   * @param fdCount the total number of FD's in the FDArray
   */
  FDSelect(int offset, int length, DataBuffer2 data, int glyphCount, int fdCount) {
    super(offset, length, data);
    
    this.glyphCount = glyphCount;
    this.fdCount = fdCount;
  }
  
  /**
   * Reads the FDSelect data from stream.
   * 
   * @param subsetRequest the GID's of glyphs to be subsetted, null means all glyphs will be retained.
   * @return an int array of FDIndexs for the selected Glyphs
   * 
   * @throws EOFException if the data ends before the FDSelect table is complete
   */
  int[] readFDSelect(boolean[] subsetRequest) throws EOFException{
    DataBuffer2 data= getData();
    data.seek(getOffset());		// set buffer position to FDSelect start
    int expectedLength = 0;
    
    // first see how many entries we will need in the array by counting the selected glyphs
    int fdIndexes=0;

    // subsetRequest, when given, must hold at least glyphCount entries.
    for(int gid=0;gid<glyphCount;gid++){
    	if ((subsetRequest==null)||subsetRequest[gid])
    		fdIndexes++;
    }
    
    // marks which FDArray entries are referenced by the selected glyphs
    fdUsed = new boolean[fdCount];
    
    int fdSelectFormat=data.readUnsigned(1);		// fdSelect format is set by byte
	int[] fdIndex2=new int[fdIndexes];
	int fdIndexPos=0;

	switch (fdSelectFormat) {
	case 0: 	// one entry per glyph
	    for(int gid=0;gid<glyphCount;gid++){
	    	// The byte is read for every glyph, selected or not, so the stream stays aligned and
	    	// the length check below holds.
	    	int fdDictIndex=data.readUnsigned(1);	        	
	    	if ((subsetRequest==null)||subsetRequest[gid])	{
	    		fdUsed[checkFDIndex(fdDictIndex)] = true;
	    		fdIndex2[fdIndexPos++]= fdDictIndex;
	    	}
	    }
	    expectedLength= 1 + glyphCount;
		break;
	case 3: // fdRanges
		int rangeCount = data.readUnsigned(2);
	    if(rangeCount!=0){ // nothing to read if no ranges
	    	    
	    // Ranges share boundaries: each loop pass reads an FDIndex and the next range's first
	    // glyph, so the last read is the sentinel.
	    int  rangeFirstGlyph = data.readUnsigned(2); // rangeFirstGlyph refers to first Glyph in first range
	    for(int i=0;i<rangeCount;i++){
	        int rangeFDIndex = data.readUnsigned(1);    // get fdindex for this range
	        int rangeLastGlyph = data.readUnsigned(2);	// first glyph of the next range, or the sentinel

	        // Get data for the fdRange
	    	int rangeEnd = Math.min(rangeLastGlyph, glyphCount);
	    	// Clamping to glyphCount keeps a sentinel beyond the font's glyphs from indexing past
	    	// subsetRequest.
	    	for(int gid=rangeFirstGlyph;gid<rangeEnd;gid++){        // only the selected glyphs of the range are returned
		    	if ((subsetRequest==null)||subsetRequest[gid])	{   // if the glyph is required
			    		fdUsed[checkFDIndex(rangeFDIndex)] = true;
			    		fdIndex2[fdIndexPos++] = rangeFDIndex;
		    	}
		    }
	    	rangeFirstGlyph = rangeLastGlyph; // put last glyph into first glyph for next iteration
	    }
	    }
	    // The format byte, the count, 3 bytes per range, the first glyph and the sentinel, e.g. 2
	    // ranges give 1 + 6 + 2 + 2 = 11 bytes.
	    expectedLength= 1 + (3*rangeCount)+2+2;
	    break;
	// An unsupported format is only logged here, but the length check below then throws, because
	// the format byte was consumed and 0 bytes were expected.
	default:
	    LogManager.getApplicationLogger().error("Unsupported FD Select format in Font1C: " + fdSelectFormat);		    
	    break;
	}    
	// Checks that the bytes consumed match the size the format defines.
	if ((data.getPosition()-getOffset()) != expectedLength)
		throw new RuntimeException("Length Difference: " + (data.getPosition()-getOffset()) + " != " + expectedLength);
	return fdIndex2;	
  }


  /**
   * @return the FD Array indices for each glyph, remapped over the unused entries in the FD Array
   */
  int[] remapFDIndices(int[] fdIndexes, int subsetCount) {
	// we now need to calculate a mapping from the old FDIndex to the new one for mapping.
	int[] fdIndexMapping = null;
	// If every FD is used, the indices are returned unchanged; otherwise used FDs are renumbered
	// in order, e.g. fdCount 4 with 1 unused gives the mapping [0, -1, 1, 2].
	int fdUsedCount=0;
	for (int i=0;i<fdCount;i++)
		if (fdUsed[i])
			fdUsedCount++;
	if (fdUsedCount!=fdCount){ // if we have unused values
		fdIndexMapping=new int[fdCount];
		int mappedValue=0;
		for (int i=0;i<fdCount;i++)
			if (fdUsed[i]){
				fdIndexMapping[i]=mappedValue++;
			} else 
				fdIndexMapping[i]=-1;  // set invalid mapped value
	}
	
	// fdIndexes must hold at least subsetCount entries and come from the last read, so that fdUsed
	// matches them.
	int[] newFDIndexes = new int[subsetCount];
	for (int i = 0; i < subsetCount; i++)  { // only process subsetGlyphs
		int fdIndex = fdIndexes[i];
		newFDIndexes[i] = fdIndexMapping == null ? fdIndex : fdIndexMapping[fdIndex];	// get mapped value
		// -1 means the FDIndex was never marked as used by the last read.
		if (newFDIndexes[i] == -1)
			throw new IllegalStateException("FDIndex ");		
	}

	return newFDIndexes;
  }


	boolean[] getUsedFDs() {
		return fdUsed;
	}

	/**
	 * Checks that the FDIndex refers to an entry of the FDArray.
	 * @param fdIndex the FDIndex read from the FDSelect data
	 * @return the given FDIndex
	 */
	private int checkFDIndex(int fdIndex) {
		// Runs before the index is used on fdUsed, so a bad byte gives this message rather than an
		// array index error.
		if (fdIndex < 0 || fdIndex >= fdCount)
			throw new RuntimeException("Invalid FDIndex: " + fdIndex + " >= " + fdCount);
		return fdIndex;
	}


	  /**<b>
	   * Gets the number of bytes needed to read the FDSelect.</b><p>
	   * This is just a fast way of getting the size of the FDSelect data without creating an FDSelect instance.
	   * 
	   * @param offset the offset from which the FDSelect data will be read from stream
	   * @param glyphCount the total number of glyphs
	   * @param data the buffer containing the data 
	   * @return the size of the FDSelect data
	   * @throws EOFException if the data ends before the format information is read
	   */
	  static int readFDSelectLength(int offset, int glyphCount, DataBuffer2 data) throws EOFException{
	    data.seek(offset);
	    int length = 0;
	    int fdSelectFormat = data.readUnsigned(1);    // fdSelect format is set by byte

	    switch (fdSelectFormat) {
	    case 0:    // one entry per glyph
	      // Format 0 needs no further reading; its size follows from the glyph count alone.
	      length=1+glyphCount;	// format byte followed by the fdindex for each glyph <UInt8>
	      break;
	    case 3: // fdRanges
	      // Only the range count is read, e.g. 2 ranges give 1 + 2 + 6 + 2 = 11 bytes. Unlike
	      // readFDSelect, an unknown format throws here.
	      int nRanges = data.readUnsigned(2);
	      // format byte, range count, 3 bytes per range and the final sentinel
	    	
	    	length=1+2+(3*nRanges)+2;
	    	break;
  		default:
  			throw new UnsupportedOperationException("Unsupported FD Select format in Font1C: " + fdSelectFormat);
	    }
	    return length;
	  }


	/**
	 * FDRange - container for formatted FD Selection for a range of Glyphs
	 */
	private static class FDRange{
	
		int fd; // font dictionary index, 0-255 (note, 1 byte unsigned)
		int end;	// the glyph index after the last glyph using this FD Entry (exclusive end)
		
		/**
		 * end doubles as the next range's first glyph, matching the shared boundaries of format 3.
		 */
		FDRange(int fd, int end){
			this.fd=fd;
			this.end=end;
		}
		
	}

	  /**
	   * Writes the FDSelect data for the selected glyphs to the output stream in format 3.
	   * 
	   * @param subsetRequest the GID's of glyphs to be subsetted, null means all glyphs will be retained.
	   * @throws EOFException if the data ends before the FDSelect table is complete
	   */
	  void writeFDSelect(MemoryStream out, boolean[] subsetRequest) throws EOFException{
	    DataBuffer2 data= getData();
	    data.seek(getOffset());		// set buffer position to FDSelect start
	    int expectedLength = 0;
	    
	    // first see how many entries we will need in the array by counting the selected glyphs
	    int fdIndexes=0;

	    for(int gid=0;gid<glyphCount;gid++){
	    	if ((subsetRequest==null)||subsetRequest[gid])
	    		fdIndexes++;
	    }
	    
	    // marks which FDArray entries are referenced by the selected glyphs
	    fdUsed = new boolean[fdCount];
	    
	    int fdSelectFormat=data.readUnsigned(1);		// fdSelect format is set by byte
		int[] fdIndex2=new int[fdIndexes];
		int fdIndexPos=0;

		switch (fdSelectFormat) {
		case 0: 	// one entry per glyph
		    for(int gid=0;gid<glyphCount;gid++){
		    	int fdDictIndex=data.readUnsigned(1);
		    	if ((subsetRequest==null)||subsetRequest[gid])	{
		    		fdUsed[checkFDIndex(fdDictIndex)] = true;
		    		fdIndex2[fdIndexPos++]= fdDictIndex;
		    	}
		    }
		    expectedLength= 1 + glyphCount;
			break;
		case 3: // fdRanges
			int rangeCount = data.readUnsigned(2);
		    if(rangeCount!=0){ // nothing to read if no ranges
		    	    
		    int  rangeFirstGlyph = data.readUnsigned(2); // rangeFirstGlyph refers to first Glyph in first range
		    for(int i=0;i<rangeCount;i++){
		        int rangeFDIndex = data.readUnsigned(1);    // get fdindex for this range
		        int rangeLastGlyph = data.readUnsigned(2);	// first glyph of the next range, or the sentinel

		        // Get data for the fdRange
		    	int rangeEnd = Math.min(rangeLastGlyph, glyphCount);
		    	for(int gid=rangeFirstGlyph;gid<rangeEnd;gid++){        // only the selected glyphs of the range are used
			    	if ((subsetRequest==null)||subsetRequest[gid])	{   // if the glyph is required
				    		fdUsed[checkFDIndex(rangeFDIndex)] = true;
				    		fdIndex2[fdIndexPos++] = rangeFDIndex;
			    	}
			    }
		    	rangeFirstGlyph = rangeLastGlyph; // put last glyph into first glyph for next iteration
		    }
		    }
		    expectedLength= 1 + (3*rangeCount)+2+2;
		    break;
		default:
		    LogManager.getApplicationLogger().error("Unsupported FD Select format in Font1C: " + fdSelectFormat);		    
		    break;
		}    
		if ((data.getPosition()-getOffset()) != expectedLength)
			throw new RuntimeException("Length Difference: " + (data.getPosition()-getOffset())  + " != " + expectedLength);
		
	    // we now need to calculate a mapping from the old FDIndex to the new one for mapping.
		int[] fdIndexMapping = null;
		int fdUsedCount=0;
		for (int i=0;i<fdCount;i++)
			if (fdUsed[i])
				fdUsedCount++;
		if (fdUsedCount!=fdCount){ // if we have unused values
			fdIndexMapping=new int[fdCount];
			int mappedValue=0;
			for (int i=0;i<fdCount;i++)
				if (fdUsed[i]){
					fdIndexMapping[i]=mappedValue++;
				} else 
					fdIndexMapping[i]=-1;  // set invalid mapped value
		}
		
		// At least one glyph must be selected, since the first remapped entry is read
		// unconditionally below.
		int[] newFDIndexes = new int[fdIndexes];
		for (int i = 0; i < fdIndexes; i++)  { // only process subsetGlyphs
			int fdIndex = fdIndex2[i];
			newFDIndexes[i] = fdIndexMapping == null ? fdIndex : fdIndexMapping[fdIndex];	// get mapped value
			if (newFDIndexes[i] == -1)
				throw new IllegalStateException("FDIndex not found");		
		}

		// write the selected data in format 3
	    int currentFDIndex = newFDIndexes[0];	// get first value
	    
	    // create format 3 ranges
	    // algorithm:
	    // - whenever the FD array index changes, store a range ending at the current glyph
	    // - at the end store the last range, ending at the number of glyphs
	    
	    List<FDRange> fdRanges=new ArrayList<FDRange>();
	    // Glyph 0 opens the first block, so comparison starts at index 1; a change closes the
	    // block at i, e.g. [0,0,1,1,0] gives ranges (0,2), (1,4), (0,5).
	    int i=1;
	    int blockFDIndex = currentFDIndex; // FDArray index, 1 byte per
	    while (i < newFDIndexes.length){
	    	if (newFDIndexes[i] != blockFDIndex){
	    		fdRanges.add(new FDRange(blockFDIndex, i));
	    		blockFDIndex = newFDIndexes[i];
	    		i++;
	    	}else {
	    		i++;
	    	}
	    }
	    // final record
    	fdRanges.add(new FDRange(blockFDIndex, i));
	    	
		// The output is 1 + 2 + 2 + 3 × nRanges bytes.
		out.write(3); // format
		out.writeShort(fdRanges.size()); // nRanges<UInt16>  
		// Subset glyphs are renumbered from 0 in order of selection, so the first range always
		// starts at 0.
		out.writeShort(0); // firstGlyph<UInt16> (zero in subset)

	    // each range entry:
		//   fdIndex<UInt8> (FD array index)
		//   end<UInt16> (first glyph of the next range, the last one is the sentinel)

		for(FDRange fdRange : fdRanges){
			int fdIndex=fdRange.fd;
			// The remapped index is below fdCount, and only its low byte is stored.
			out.write(fdIndex); // UInt8
	    	out.writeShort(fdRange.end); // UInt16
		}
	    
	}

	  /**<b>
	   * Writes FDSelect data for a font set that only has one dict in the FDArray Index</b><p>
	   * The data is a format 3 FDSelect with a single range starting at glyph 0 that uses the FDIndex 0.
	   * 
	   * @param glyphCount the number of glyphs that the CFF FontSet includes, written as the sentinel
	   */
	  static void writeSingleFDSelect(MemoryStream out, int glyphCount) {

			// Always 8 bytes: format, one range, first glyph 0, FDIndex 0, sentinel.
			out.write(3); // format
			out.writeShort(1); // nRanges<UInt16>  = 1 has just one range record
			out.writeShort(0); // firstGlyph<UInt16> (zero in subset)
			
			out.write(0); // fdIndex<UInt8> = 0
			out.writeShort(glyphCount); // sentinel<UInt16>
	  }
	
}
