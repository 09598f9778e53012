package com.alrevel.uhhservice;

public class CRC16 {

	/** Gets the CRC value from a UHH response packet using the manufacturers
	 * internal algorithm.
	 * 
	 * @param apBuff Buffer holding the response packet.
	 * @param iStart Start of CRC16 bytes.
	 * @param iEnd Count of bytes in the response packet.
	 */
	public static synchronized int getCrc16(byte apBuff[], final int iStart, final int iEnd)
	{
	  // iEnd - 4 leaves out the two leading bytes and the two trailing CRC bytes, so with iEnd =
	  // 10 the CRC covers bytes 2..7.
	  return getCrc16(apBuff, iStart, iEnd - 4, 0xA001, 0xFFFF);
	}

	/** Computes a reflected CRC16 over ckSumCnt bytes starting at iStart. */
	public static synchronized int getCrc16(byte apBuff[], final int iStart, final int ckSumCnt,
			final int wPolynomial, int wCrc16)
	{
	  int wTemp = wPolynomial & 0xFFFF;
	  wCrc16 = wCrc16 & 0xFFFF;
	  // Shift-right (reflected) form: each byte is XORed into the low end and shifted out bit by
	  // bit.
	  for (int iLoop = 0; iLoop < ckSumCnt; ++iLoop)
	  {
	    wCrc16 = wCrc16 ^ (0xFF & (apBuff[iLoop + iStart]));
	    for (int jLoop = 0; jLoop < 8; ++jLoop)
	    {
	      if ( (wCrc16 & 1) != 0 )   
	      {
	        wCrc16 = (wCrc16 = (wCrc16 >> 1)) ^ wTemp;
	      }
	      else
	      {
	        wCrc16 = (wCrc16 >> 1);
	      }
	    }
	  }
	  return (wCrc16 & 0xFFFF);
	}
	
	public static synchronized int getChecksum(byte[] aBuff, int iStart, int iEnd)
	{
		// The stored CRC is the last two bytes, low byte first, so iEnd = 10 reads byte 9 as high
		// and byte 8 as low.
		iEnd += iStart;
		return (0xFFFF & (((aBuff[iEnd - 1] & 0xFF) << 8) + (aBuff[iEnd - 2] & 0xFF)));
	}
	
	public static synchronized boolean isValidPacket(byte[] buffer, int iEnd)
	{
		return getChecksum(buffer, 0, iEnd) == getCrc16(buffer, 2, iEnd);
	}
	
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    // Expects an even count of hex digits, two per output byte.
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
