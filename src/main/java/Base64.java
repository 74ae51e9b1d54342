/*
 * Converts bytes to and from standard Base64 with = padding. Encoding packs three bytes into a
 * 24-bit word and emits four alphabet characters, inserting CRLF after every 60 characters.
 * Decoding skips whitespace before each four-character group and stops at the first padding
 * character.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64 {
    static final char[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    public static String encode(byte[] data) {
        return encodeTo(data, 0, data.length, null).toString();
    }

	private static StringBuffer encodeTo(byte[] data, int ofs, int length, StringBuffer out)
	{
		if (out == null) {
			out = new StringBuffer((data.length * 3) / 2);
		}
		// The loop handles whole three-byte groups only. With 4 bytes it runs once and leaves i at
		// 3, so the one-byte tail branch below adds two characters and ==.
		int	n	= length - 3;
		int i = ofs;
		int flush =0;
		while (i <= n)
		{
			// Masking with 0xff stops negative bytes from sign-extending. For example, bytes 0x4D
			// 0x61 0x6E give the word 0x4D616E and the characters TWFu.
			int	word	=  (data[i+0] & 0xff) << 16
                         | (data[i+1] & 0xff) << 8
		 	             | (data[i+2] & 0xff);
			                 
			out.append(alphabet[(word >> 18) & 0x3f]);
			out.append(alphabet[(word >> 12) & 0x3f]);
			out.append(alphabet[(word >> 6)  & 0x3f]);
			out.append(alphabet[(word >> 0)  & 0x3f]);
			i += 3;
			flush++;
			// Fifteen groups, that is 45 input bytes or 60 output characters, then a line break.
			if (flush > 14) {
				flush=0;
				out.append("\r\n");
			}
		}
		// encode last two bytes, if available
		if (i == ofs + length - 2)
		{
			int	word	= (data[i+0] & 0xff) << 16
		                     | (data[i+1] & 0xff) << 8;
			out.append(alphabet[(word >> 18) & 0x3f]);
			out.append(alphabet[(word >> 12) & 0x3f]);
			out.append(alphabet[(word >> 6) & 0x3f]);
			out.append("=");
		}
		// encode last byte, if available
		else if (i == ofs + length - 1)
		{
			int	word	=	(data[i+0] & 0xff) << 16;
			
			out.append(alphabet[(word >> 18) & 0x3f]);
			out.append(alphabet[(word >> 12) & 0x3f]);
			out.append("==");
		}
		
		return out;
	}
    private static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        else if (c >= '0' && c <= '9') {
            return c - '0' + 2 * 26;
        }
        else {
            switch (c) {
                case '+':
                    return 0x3e;
                case '/':
                    return 0x3f;
                // Padding counts as zero so a padded group still assembles, and decodeTo stops
                // writing at it.
                case '=':
                    return 0x00;
                default:
                    throw new RuntimeException("unexpected code: " + c);
            }
        }
    }
	
	public static byte[] decode(String str) {
		ByteArrayOutputStream	out	= new ByteArrayOutputStream();
		try {
			decodeTo(str, out);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		return out.toByteArray();
	}
	
	private static void decodeTo(String s, OutputStream out)  throws IOException
	{
		int i = 0;
		int l = s.length();
		while (true)
		{
			while (i < l && s.charAt(i) <= ' ')
			{
				i++;
			}
			if (i == l) {
				break;
			}
			int tri =
					(decodeChar(s.charAt(i + 0)) << 18)
					+ (decodeChar(s.charAt(i + 1)) << 12)
					+ (decodeChar(s.charAt(i + 2)) << 6)
					+ (decodeChar(s.charAt(i + 3)));
			out.write((tri >> 16) & 255);
			// Padding in the third place means only one byte was encoded, and padding in the
			// fourth place means two. For example, TQ== yields the single byte 0x4D.
			if (s.charAt(i + 2) == '=') {
				break;
			}
			out.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=') {
				break;
			}
			out.write(tri & 255);
			i += 4;
		}
	}

}
