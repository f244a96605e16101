/**
 * Builds and parses the little-endian header of a mono WAV file. The constructor writes an 18-byte
 * format chunk followed by a fact chunk into the 58-byte header array with writeInt and
 * writeShort, each returning how far to advance the offset, and then marks the array ready so
 * getHeader returns it. parseHeader reads a header back with readInt and readShort, starting from
 * a WavHeader(0, 0) whose defaults serve as expected values. Mismatches are only printed when
 * DEBUG is on, so testHeader's checks alone decide whether null is returned.
 */
final class WavHeader {
   final int riff = 0x46464952; // ChunkID : "RIFF"
   int DataHeaderSizeMinus8; // ChunkSize : data size + header size - 8
   final int wave = 0x45564157; // Format : "WAVE"
   final int FMT = 0x20746d66; // Format specific ChunkID
   int FMTSize = 18; // Format specific ChunkSize
   short AudioFormat = (short)Messages.CurrentAudioFormat; // Format specific format
   final short NumChannels = 1; // Number of channels
   int SampleRate = 8000; // Sample rate
   short BlockAlign = Messages.AudioBlockAlign; // Block align
   int ByteRate = 8000 * Messages.AudioBlockAlign; // Byte rate
   short BitsPerSample = (short) (8 * Messages.AudioBlockAlign); // Bits per sample

   final int FACT = 0x74636166; // Fact chunkID
   int FACT_LEN = 4; // Fact chunk length
   int DataSize1 = 0; // Fact chunk data

   final int DATA = 0x61746164; // SubChunkID : "data"
   int DataSize2; // SubChunkSize : sizeof(Data Chunk ONLY)

   /**
    * 58 bytes are made up of 12 for RIFF, size and WAVE, 26 for the format chunk id, size and its
    * 18 bytes, 12 for the fact chunk and 8 for the data chunk id and size.
    */
   public static final int DEFAULTHEADERSIZE = 58;
   byte [] header = new byte [DEFAULTHEADERSIZE];

   boolean ready = false;
   int headerSize = 0;
   final static boolean DEBUG = false;


   public byte [] getHeader () {
      if (ready) return header;
      return null;
   }

   public WavHeader (int sizeDataChunk, int samplingRate) {
      int pos = 0;
      headerSize = DEFAULTHEADERSIZE;

      SampleRate = samplingRate;
      ByteRate = samplingRate * BlockAlign;
      DataSize1 = sizeDataChunk;
      DataSize2 = sizeDataChunk;
      // ChunkSize counts everything after its own 8 bytes; for 1000 data bytes it is 1000 + 58 - 8
      // = 1050.
      DataHeaderSizeMinus8 = sizeDataChunk + headerSize - 8;

      // ChunkID

      pos += writeInt(riff, header, pos);
      pos += writeInt(DataHeaderSizeMinus8, header, pos);
      pos += writeInt(wave, header, pos);
      pos += writeInt (FMT, header, pos);
      pos += writeInt (FMTSize, header, pos);
      pos += writeShort  (AudioFormat, header, pos);
      pos += writeShort (NumChannels, header, pos);
      pos += writeInt (SampleRate, header, pos);
      pos += writeInt (ByteRate, header, pos);
      pos += writeShort (BlockAlign, header, pos);
      // Written as 4 bytes rather than 2 so the format body fills the declared 18 bytes.
      pos += writeInt (BitsPerSample, header, pos);

      pos += writeInt (FACT, header, pos);
      pos += writeInt (FACT_LEN, header, pos);
      pos += writeInt (DataSize1, header, pos);

      pos += writeInt (DATA, header, pos);
      pos += writeInt (DataSize2, header, pos);

      ready = true;
   }

   /**
    * Little-endian: the low byte goes at the given offset and the high byte after it; the returned
    * 2 is the number of bytes used.
    */
   private byte writeShort (short value, byte [] buf, int bytesToLeftShift) {
         buf[1 + bytesToLeftShift] = (byte) (  (value & 0xff00) >> 8);
         buf[bytesToLeftShift]  = (byte) ((value & 0xff));
         return 2;
   }

   public static short readShort (byte [] header, int pos) {
      // Fewer than two bytes left at pos gives 0 rather than an exception; readInt does the same
      // for four.
      if (pos > header.length-2) return 0;
      byte b1;
      byte b2;
      b1 = header [pos];
      b2 = header [pos+1];

      return (short) ( ((b2&0xff)<<8) | ((b1&0xff)));
   }

   public int getHeaderSize (){
      return headerSize;
   }

   public static WavHeader parseHeader (byte [] head) {
      // Built with zero sizes only to get default values to compare against, then overwritten
      // field by field.
      WavHeader hdr = new WavHeader (0, 0);
      int pos = 0;

      int i1 = readInt (head, pos);
      pos += 4;
      if (i1 != hdr.riff) if (DEBUG) System.out.println("riff format error");
      i1 = readInt (head, pos);
      pos += 4;
      hdr.DataHeaderSizeMinus8 = i1;
      i1 = readInt (head, pos);
      pos += 4;
      if (i1 != hdr.wave) if (DEBUG) System.out.println("wave error");
      hdr.headerSize = 12;

      int headerWorkingCounter = 12;
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter+= 4;
      if (i1 != hdr.FMT) if (DEBUG) System.out.println("FMT format error");
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter+= 4;
      hdr.FMTSize = i1;
      if (i1 > head.length-4) if (DEBUG) System.out.println("FMT length error");
      // an 18-byte format chunk stores bits per sample as an int
      boolean nonZeroFACT = false;
      if (i1 == 18) nonZeroFACT = true;

      short s1 = readShort (head, headerWorkingCounter);
      headerWorkingCounter+= 2;
      if (s1 != hdr.AudioFormat) if (DEBUG) System.out.println("audio format error");
      hdr.AudioFormat = s1;
      short numChannels = readShort (head, headerWorkingCounter);
      headerWorkingCounter+= 2;
      if (numChannels != hdr.NumChannels) if (DEBUG) System.out.println("num channels error");
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter+= 4;
      hdr.SampleRate = i1;
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter+= 4;
      hdr.ByteRate = i1;
      s1 = readShort (head, headerWorkingCounter);
      headerWorkingCounter+= 2;
      if (s1 != hdr.BlockAlign) if (DEBUG) System.out.println("bit align error");
      short s2 = 0;

      if (nonZeroFACT) s2 = (short) readInt (head, headerWorkingCounter);
      else s2 = readShort (head, headerWorkingCounter);
      if (s2 != hdr.BitsPerSample) if (DEBUG) System.out.println("bits per sample error");

      // headerSize sums whole chunks: 12, then 8 + FMTSize, plus 8 + factLen when a fact chunk is
      // present, plus the 8-byte data chunk header. The default layout gives 12 + 26 + 12 + 8 =
      // 58, and a 16-byte format chunk without fact gives 12 + 24 + 8 = 44.
      hdr.headerSize += 8 + hdr.FMTSize;
      // Jumping to the offset computed from FMTSize skips any format bytes not read above.
      headerWorkingCounter = 12 + (8 + hdr.FMTSize);
      if (headerWorkingCounter > head.length-4) if (DEBUG) System.out.println("header length error");
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter += 4;
      // The fact chunk is optional; when present its payload is skipped and the data chunk id is
      // expected after it.
      if (i1 == hdr.FACT) {
         int factLen = readInt (head, headerWorkingCounter);
         headerWorkingCounter += 4;
         headerWorkingCounter += factLen;
         hdr.FACT_LEN = factLen;
         hdr.headerSize += 8 + factLen;
         i1 = readInt (head, headerWorkingCounter);
         headerWorkingCounter += 4;
         if (i1 != hdr.DATA) if (DEBUG) System.out.println("DATA format error");
      }
      else if (i1 != hdr.DATA) if (DEBUG) System.out.println("DATA format error");
      i1 = readInt (head, headerWorkingCounter);
      headerWorkingCounter += 4;
      hdr.DataSize2 = i1;
      hdr.headerSize += 8;

      // testHeader returns true when a check fails, so a failing header yields null.
      if (testHeader (hdr)) return null;
      return hdr;
   }

   private static boolean testHeader (WavHeader hdr) {
      boolean return_value = false;
      // For 8000 Hz and BlockAlign 2, ByteRate must be 16000.
      int temp = hdr.SampleRate*hdr.BlockAlign;
      if (temp != hdr.ByteRate) {
         if (DEBUG) System.out.println("SampleRate*BlockAlign = " + temp + ", ByteRate = " + hdr.ByteRate);
         return_value = true;
      }
      if (hdr.AudioFormat != Messages.CurrentAudioFormat) {
         if (DEBUG) System.out.println("AudioFormat = " + hdr.AudioFormat + ", AudioFormat = " + Messages.CurrentAudioFormat);
         return_value = true;
      }
      if (hdr.NumChannels != 1) {
         if (DEBUG) System.out.println("NumChannels = " + hdr.NumChannels + ", CurrentNumChannels = " + 1);
         return_value = true;
      }
      // The RIFF size must agree with the data size plus the parsed header size minus 8, allowing
      // one byte of slack per 32768 plus one; for a RIFF size of 100000 the tolerance is 100000 /
      // 32768 + 1 = 4.
      long sizeDiff = Math.abs( (long) (hdr.DataHeaderSizeMinus8 - (hdr.DataSize2 + hdr.getHeaderSize () - 8)));
      int temp2 = hdr.DataHeaderSizeMinus8 / (1<<15) + 1;
      if (sizeDiff > temp2) {
         if (DEBUG) {
            System.out.println("DataHeaderSizeMinus8 = " + hdr.DataHeaderSizeMinus8 + ", getHeaderSize() = " + hdr.getHeaderSize () + ", DataSize2 = " + hdr.DataSize2);
            System.out.println("temp = " + sizeDiff + ", temp2 = " + temp2);
         }
         return_value = true;
      }
      // The sample rate must match one of the entries in Messages.freq exactly.
      boolean knownRate = false;
      for (int i = 0; i < Messages.freq.length; i++) {
         if (Messages.freq[i] == hdr.SampleRate) {
            knownRate = true;
            break;
         }
      }
      if (knownRate == false) {
         if (DEBUG) System.out.println("sample rate is out of range: " + hdr.SampleRate);
         return_value = true;
      }
      return return_value;
   }

   public static int readInt (byte [] header, int pos) {
      if (pos > header.length-4) return 0;
      byte b1;
      byte b2;
      byte b3;
      byte b4;
      b1 = header [pos];
      b2 = header [pos+1];
      b3 = header [pos+2];
      b4 = header [pos+3];

      return ( ((b4&0xff)<<24) | ((b3&0xff)<<16) | ((b2&0xff)<<8) | (b1&0xff));
   }

   public int getSamplingFrequency () {
      return SampleRate;
   }

   public static byte writeInt (int value, byte [] buf, int bytesToLeftShift) {
      // Same little-endian order as writeShort: byte 0 holds the lowest 8 bits and byte 3 the
      // highest.
      buf[3 + bytesToLeftShift] = (byte) (  (value & 0xff000000) >> 24);
      buf[2 + bytesToLeftShift] = (byte) ( (value & 0xff0000) >> 16);
      buf[1 + bytesToLeftShift] = (byte) ( (value & 0xff00) >> 8);
      buf[bytesToLeftShift] = (byte) ((value & 0xff));
      return 4;
   }
}
