import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 Reads an IDEA-encrypted key block from a stream, decrypts it with the given
 user key and exposes the URL, expiration date, time limit and banner flag
 stored in it, together with checks on those values.
*/
class Cryptography
{

	private DataInputStream dis;
	
	private byte[] keyURL;
	private String keyURLStr = null;
	private int keyYear;
	private int keyMonth;
	private int keyDay;
	private int keyTimeLimit;
  private int keyBanner = -1;
	
	public static final int YEAR_INFINITY = 2099;

	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	byte[] In;
	byte[] Out;
	short[] userkey;
	short tmp;
	byte[] bLength;
	short Length;
	int SizeInBuffer;

	/** 
	Function to know if you can listen the stream from a specific host.
	@param hostname the hostname to listen the stream
	*/
	public boolean checkURL(String hostname)
	{
		if(!isKeyCorrect())
			return(false);
		  
		  // Any hostname that contains the key URL as a substring is accepted.
		  if(hostname.indexOf(keyURLStr) > -1)
		    return(true);
		  return(false);
	}
	/**
	Constructor.
	@param keyToEncrypt the 16 character user key
	@param dis the stream holding the encrypted key block
	*/
	public Cryptography(char[] keyToEncrypt, DataInputStream dis)
		throws java.io.IOException
	{
		initCryptography(dis,keyToEncrypt);
	}

	public Cryptography(String uidStr, DataInputStream dis)
		throws java.io.IOException
	{
		initCryptography(dis,uidStr.toCharArray());
	}

	public Cryptography(char[] keyToEncrypt, DataInputStream dis,boolean thereisbanner)
		throws java.io.IOException
	{
		// The banner byte is only read when the caller asks for it; -1 means not used.
		keyBanner = thereisbanner?0:-1;
		initCryptography(dis,keyToEncrypt);
	}

	public Cryptography(String uidStr, DataInputStream dis,boolean thereisbanner)
		throws java.io.IOException
	{
		keyBanner = thereisbanner?0:-1;
		initCryptography(dis,uidStr.toCharArray());
	}

	public int getTimeLimit()
	{
		return(keyTimeLimit);
	}

	/***************************************************
	Key ENCRYPTION Routine

	Input Parameters : 8 word user key
	Array of size 52, which receives the encryption
	key schedule.

	Function Return : None	
	***************************************************/
	void en_key_idea(short[] userkey, short[] Z)
	{
		short i,j;
		int ZPtr = 0;

		for(i=0;i<8;i++)
			Z[i]=userkey[i];

		for(j=0; i<52; i++)
		{
			j++;
			Z[ZPtr+j+7] = (short)( ( (Z[ZPtr+(j&7)] << 9) & 0xffff) | (((int)(Z[ZPtr+((j+1)&7)]) & 0xffff) >> 7));
			ZPtr += j&8;
			j &= 7;
		}
	}

	public int checkBannerAllow()
	{
		return(keyBanner);
	}


	/***************************************************
	Key Decryption Routine

	Input Parameters : An array of size 52 containing
	the encryption key and another to store the
	resulting decryption key

	Function Return : None
	***************************************************/
	void de_key_idea(short[] Z, short[] DK)
	{
		short j;
        int T1,T2,T3;
		short k;
		short i;
        int[] tmp = new int[52];
		i=52;
		k=0;
        
		T1=inv(Z[k++]);
		T2=-Z[k++];
		T3=-Z[k++];
		tmp[--i] = inv(Z[k++]);
		tmp[--i] = T3;
		tmp[--i] = T2;
		tmp[--i] = T1;

		for(j=1; j<8; j++)
		{
			T1=Z[k++];
			tmp[--i] = Z[k++];
			tmp[--i] = T1;
			T1=inv(Z[k++]);
			T2=-Z[k++];
			T3=-Z[k++];
			tmp[--i] = inv(Z[k++]);
			tmp[--i] = T2;
			tmp[--i] = T3;
			tmp[--i] = T1;
		}

		T1 = Z[k++];
		tmp[--i] = Z[k++];
		tmp[--i] = T1;
		T1 = inv(Z[k++]);
		T2 = -Z[k++];
		T3 = -Z[k++];
		tmp[--i] = inv(Z[k++]);
		tmp[--i] = T3;
		tmp[--i] = T2;
		tmp[--i] = T1;
		i=0;
		for(j=0; j<52; j++)
		{
			DK[i++]=(short)(low16(tmp[j]));
			tmp[j]=0;
		}
/* This Data will be used for decryption */
	}

	/**
	 * The URL runs up to the first zero byte, skipping bytes at indexes 0, 8, 16 and so on. One
	 * byte after that zero is skipped. Then come a little-endian year (bytes D3 07 give 2003), a
	 * one-based month stored zero-based, the day, a little-endian time limit, and a banner byte
	 * only if one was requested.
	 */
	void GetPRM(byte[] P)
	{
		short i;
		short j;

		i = j = 0;
		boolean ok = false;
		for( i = 0; i < P.length && j < keyURL.length ; i++)
		{
			if(P[i] ==  0)
			{
				ok = true;
				break;
			}
			if(i % 8 != 0) // every eighth byte is not part of the URL
			keyURL[j++] = P[i];
		}
	    i += 2;

	    if(ok)
	    {
		    keyYear = (short)(P[i++] & 0xff);
    		keyYear |= (short)(P[i++] << 8);

		keyMonth = P[i++];
		keyMonth --;
		keyDay = P[i++];
		keyTimeLimit = (short)(P[i++]) & 0xff;
	    keyTimeLimit |= (P[i++] << 8) & 0xff00;
	    if(keyBanner != -1) keyBanner = P[i++];

    		keyURLStr = new String(keyURL);
        // The string is cut at the first NUL. If the URL filled keyURL completely there is no NUL,
        // so the string becomes empty and isKeyCorrect rejects the key.
        int endPos = keyURLStr.indexOf(0);
        keyURLStr = keyURLStr.substring(0,endPos < 0 ? 0: endPos);
		}
		else
		{	// put invalid key setup
			keyYear = 0;
			keyMonth = 0;
			keyDay = 0;
			keyTimeLimit = 0;
	    if(keyBanner != -1) keyBanner = 0;
			keyURLStr = "";
		}
	}

	/***************************************************
	Decoder Routine

	Input Parameters : User key, Input Array,
	Output Array, Total Bytes to decode

	Function Return : None
	***************************************************/
	void Decoder(short[] DK, byte[] In, byte[] Out, int Length)
	{
		short[] Y=new short[52];
		short[] userkey=new short[52];
		short[] bIn=new short[4];
		short[] bOut=new short[4];

		short i,j,chr;
		boolean fin;

		j=chr=0;
		fin=false;
		en_key_idea(DK,Y); /* convert to encrypting key */
		de_key_idea(Y,userkey); /* calculate decrypting key */

		while(!fin)
		{
			for(i=0;i<4;i++)
			{
				bIn[i] = (short)(In[j++] & 0xff);
				bIn[i] |= (short)(In[j++] << 8);
			}

			cipher_idea(bIn,bOut,userkey);

			for(i=0;i<4;i++)
			{
				Out[chr++] = (byte)(bOut[i] >> 8) ;
				Out[chr++] = (byte)(bOut[i] & 255);
			}
			if(chr >= Length)
				fin=true;
		}
	}

	/**
	Reads the length-prefixed key block from the stream and decrypts it.
	@param dis the stream holding the encrypted key block
	@param uid the 16 character user key
	*/
	private void initCryptography(DataInputStream dis,char[] uid) throws java.io.IOException
	{

		this.dis = dis;
		bLength = new byte[2];
		userkey = new short[8];
	    dis.read(bLength, 0, 2);
		Length = (short)(bLength[1] << 8);
		tmp = (short) bLength[0];
		Length |= tmp;
		SizeInBuffer = (Length / 8) * 8;
		if(Length % 8 != 0)
			SizeInBuffer += 8;

		In=new byte[SizeInBuffer];
		Out=new byte[SizeInBuffer];
		dis.read(In, 0, SizeInBuffer);
		getUserkeyfromKey16(userkey,uid);

		Decoder(userkey, In, Out, Length);
		keyURL = new byte[Length - 2 - 1 - 1 - 2];
		GetPRM(Out);
	}

	public String getURL()
	{
		return(keyURLStr);
	}

	public boolean isKeyCorrect()
	{
		if((keyURLStr == null) || (keyURLStr.length() <= 0)
			|| (! ((keyYear > 2000 && keyYear <= 2010) || (keyYear == YEAR_INFINITY)) ) 
			|| ! (keyMonth >= 0 && keyMonth < 12)
			|| ! (keyDay > 0 && keyDay <= 31)
			|| ! (keyTimeLimit > 0)
			)
			return(false);
		return(true);
	}

	/**
	 * The expiration day itself still counts as valid.
	 */
	public boolean checkDate()
	{
		boolean ok = true;
		if(!isKeyCorrect())
		{
			System.out.println("isKeyCorrect() error");
			return(false);
		}
		Calendar now = Calendar.getInstance();
		// month is zero based here, like keyMonth
		String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH);
		Date date;
		Date expirationDate;
		try {
			date = df.parse(today);
			expirationDate = getExpirationDate();
		} catch(ParseException e) {
			System.out.println("parse error");
			return(false);
		}
		String relation;
		if(date.equals(expirationDate))
			relation = "the same date as";
		else if(date.before(expirationDate))
			relation = "before";
		else
		{
			ok = false;
			relation = "after";
		}
		System.out.println(today + " is " + relation + " " + keyYear + "-" + keyMonth + "-" + keyDay);
		return(ok);
	}

	public Date getExpirationDate()
		throws ParseException
	{
		return(df.parse(keyYear+"-"+keyMonth+"-"+keyDay));
	}

	/**
	 * Packs 16 characters in pairs into 8 words, the first of each pair in the high byte. Needs at
	 * least 16 characters.
	 */
	void getUserkeyfromKey16(short[] key,char[] Key16)
	{
		short i;

		for(i=0;i<8;i++)
		{
			key[i]=(short)Key16[2*i];
			key[i]<<=8;
			key[i]|=(short)Key16[2*i+1];
		}
	}

	/**
	 * Runs 8 rounds of 6 subkeys each, then a 4-key output step, using all 52. The output step
	 * takes x3 before x2 to undo the swap made at the end of the last round.
	 */
	void cipher_idea(short[] in, short[] out, short[] Z)
	{
        int x1,x2,x3,x4,t1,t2;
		short r=8,ZPtr=0;

		x1=(in[0] & 0xffffffff);
		x2=(in[1] & 0xffffffff);
		x3=(in[2] & 0xffffffff);
		x4=(in[3] & 0xffffffff);

		do
		{
			x1=mul((x1) & 0xffffffff, Z[ZPtr++]);
			x2 += (Z[ZPtr++]) & 0xffffffff;
			x2 &= 0xffffffff;
			x3 += (Z[ZPtr++]) & 0xffffffff;
			x3 &= 0xffffffff;
			x4=mul((x4) & 0xffffffff, Z[ZPtr++]);
			t2=(x1^x3) & 0xffffffff;
			t2=mul(t2, Z[ZPtr++]);
			t1=(t2+(x2^x4)) & 0xffffffff;
			t1=mul(t1, Z[ZPtr++]);
			t2 += t1;
			t2 &= 0xffffffff;
			x1 ^= t1;
			x4 ^= t2;
			t2 ^= x2;
			x2 = x3 ^ t1;
			x3=t2;
		}while(--r!=0);

		out[0]=(short)mul((x1) & 0xffffffff, Z[ZPtr++]);
		out[1]=(short)(x3 + (Z[ZPtr++]) & 0xffffffff);
		out[2]=(short)(x2 + (Z[ZPtr++]) & 0xffffffff);
		out[3]=(short)mul((x4) & 0xffffffff, Z[ZPtr]);
	}

	/**
	 * Multiplies modulo 65537, with 0 standing for 65536. Because 65536 ≡ -1, high*65536+low ≡
	 * low-high, and 1 is added back when that goes negative. For example, 2*32768 gives low 0,
	 * high 1, so the result is 65536, which is stored as 0.
	 */
	short mul(int a, short b)
	{
		int product_low;
		int product_high;

		int tmpa = low16(a);
		int tmpb = low16(b);

		if(tmpa == 0)
			return((short)low16((int)(1 - tmpb)));
		if(tmpb == 0)
			return((short)low16((int)(1 - tmpa)));
			
		product_low=low16((int)(tmpa*tmpb));
		product_high=low16((int)((tmpa * tmpb) >> 16));
		if (product_low < product_high)
			return((short)low16((int)(product_low - product_high + 1)));
		else
			return((short)low16((int)(product_low - product_high)));
	}

	/**
	 * Finds the multiplicative inverse modulo 65537 by the extended Euclidean algorithm. 0
	 * (standing for 65536, which is ≡ -1) and 1 are their own inverses. Any negative result is
	 * reduced to 16 bits.
	 */
	int inv(short x)
	{
		int t0, t1, q, y;
		int a = low16(x);

		if(a <= 1)	/*Values 0 and 1 are self inverse*/
			return a;
		
		t1 = 0x00010001 / a;
		y = 0x00010001 % a;
		if (y==1)
		return(low16(1-t1));

		t0 = 1;
		do
		{

			q = a / y;
			a = a % y;
			t0 += q * t1;

			if (a==1)
				return(t0);

			q = y / a;
			y = y % a;
			t1 += q * t0;
		}while (y!=1);
		return(low16(1-t1));
	}

	/**
	 * Keeps the low 16 bits as a non-negative int; for example, (short)-1 becomes 65535.
	 */
	int low16(int x)
	{
		return((int)((long)x & 0xffff));
	}
}
