package com.belratix.base.util;

import android.util.Base64;

import com.belratix.dolphin.AppBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * StringUtil class
 * Convenience class for working with strings
 */
public class StringUtil
{
	static final int BASE64_UNIT_SIZE = 4;
	static final int BINARY_UNIT_SIZE = 3;

	static final long ONE_BILLION = 1000L*1000L*1000L;
	static final long ONE_HUNDRED_MILLION = 100L*1000L*1000L;
	static final long ONE_MILLION = 1000L*1000L;
	static final long ONE_THOUSAND = 1000L;

	static final int MINUTE = 60;
	static final int HOUR   = 60 * 60;
	static final int DAY    = 60 * 60 * 24;
	static final int WEEK   = 60 * 60 * 24 * 7;

    static final DecimalFormat decimal = new DecimalFormat();

    static char[] base64EncodeLookup =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    // Lookup results equal to this value are skipped while decoding.
    static char xx = 'A';

    static char[] base64DecodeLookup = new char[0];


	public static String stringWithAmount(long amount)
	{
       return decimal.format(amount);
	}

    public static String stringWithTimeFormat(int time) {
        String displayString = "";
        if(time < 0)
        {
            return displayString;
        }

        int secsLeft = time % MINUTE;
        int minLeft  = (time/MINUTE) % 60;

        int days = (time / DAY);
        if(days > 0)
        {
            ArrayList<String> maturityStrings = maturityStrings(time);
            displayString += maturityStrings.get(0) + " " + maturityStrings.get(1);
            return displayString;
        }

        int hrsLeft  = (time/HOUR) % 24;

        String strSecsLeft;
        if(secsLeft < 10)
        {
            strSecsLeft = "0" + Integer.toString(secsLeft);
        } else
        {
            strSecsLeft = Integer.toString(secsLeft);
        }

        String strMinLeft;
        if(minLeft < 10)
        {
            strMinLeft = "0" + Integer.toString(minLeft);
        } else
        {
            strMinLeft = Integer.toString(minLeft);
        }

        String strHrsLeft;
        if(hrsLeft < 10)
        {
            strHrsLeft = "0" + Integer.toString(hrsLeft);
        } else
        {
            strHrsLeft = Integer.toString(hrsLeft);
        }

        displayString += strHrsLeft + ":" + strMinLeft + ":" + strSecsLeft;
   
        return displayString;
    }
	
    public static String shortFriendlyStringForTimeInterval(int time) {
        String displayString = "";
        if(time < 0)
        {
            return displayString;
        }

        int secsLeft = time % MINUTE;
        int minLeft  = (time/MINUTE) % 60;
        int days = (time / DAY);
        if(days > 0)
        {
            ArrayList<String> maturityStrings = maturityStrings(time);
            displayString += maturityStrings.get(0) + " " + maturityStrings.get(1);
            return displayString;
        }

        int hrsLeft  = (time/HOUR) % 24;
        if(hrsLeft > 0)
        {
            displayString += hrsLeft + "" + minLeft + "";
        }else if(minLeft > 0) {
            displayString += minLeft + "" + secsLeft + "";
        }else {
            displayString += secsLeft + "";
        }

        return displayString;
    }

    /**
     *
     * @param maturity time in seconds.
     * @return ArrayList &ltString&gt, where array.get(0) is the maturity interval (1,2,3.. etc)
     *         and array.get(1) is the maturity unit (Sec, Hour, Min etc)
     */
    public static ArrayList<String> maturityStrings(int maturity) {

        String interval;
        String units;

        if(maturity < MINUTE) {
            interval = String.valueOf(maturity);
            units    = (maturity == 1 ? "Sec" : "Secs");
        }else if(maturity < HOUR) {
            int minutes = (int)Math.ceil(maturity / 60.0f);
            interval = String.valueOf(minutes);
            units    = (minutes == 1 ? "Min" : "Mins");
        }else if(maturity < DAY) {
            int hours = (int)Math.ceil(maturity / 3600.0f);
            interval = String.valueOf(hours);
            units    = (hours == 1 ? "Hour" : "Hours");
        }else {
            int days = (int)Math.ceil(maturity / 86400.0f);
            interval = String.valueOf(days);
            units    = (days == 1 ? "Day" : "Days");
        }

        ArrayList<String> array = new ArrayList<String>();
        array.add(interval);
        array.add(units);

        return array;
    }

    public static String friendlyStringForTimeInterval(int interval) {
    	String retVal;
    	if (interval < MINUTE) {
    		retVal = interval == 0 ? "a second ago" : interval + " second" + (interval != 1 ? "" : "") + "";
    	} else if (interval < HOUR) {
            int minutes = (int) Math.ceil(interval / 60.0f);
    		retVal = minutes + " minute" + (minutes != 1 ? "" : "") + "";
    	} else if (interval < DAY) {
            int hours = (int) Math.ceil(interval / 3600.0f);
    		retVal = hours + " hour" + (hours != 1 ? "" : "") + "";
    	} else if (interval < WEEK)	{
            int days = (int) Math.ceil(interval / 86400.0f);
    		retVal = days + " day" + (days != 1 ? "" : "") + "";
    	} else{
    		Date date = new Date(System.currentTimeMillis() - (interval * 1000L));
    		retVal = DateFormat.getDateInstance().format(date);
    	}
    	
		return retVal;
	}

	public static String shortTimeRemainingString(double timeLeftSec) {
        String retVal;
        
        int secs = (int)timeLeftSec;
        
		if (secs >= DAY) {
			int days = (int)Math.round(timeLeftSec/(60.0*60.0*24.0));
			if (days > 1) {
				retVal = days + " days left";
			}else{
				retVal = "1 day left";
			}
		}else if (secs >= HOUR) {
            int hours = secs / HOUR;
            int mins = (int)Math.floor((secs - hours*HOUR ) / MINUTE);
            if (hours > 1) {
                if (mins > 1) {
                    retVal = hours + "" + mins +" mins left";
                } else if (mins == 0){
                    retVal = hours + "";
                }else {
                    retVal = hours + " hrs 1 min left";
                }
			}else {
                if(mins > 1)  {
                    retVal = ""+mins + " mins left";
                } else if (mins == 0) {
                    retVal = "1 hr left";
                } else{
                    retVal = "1 hr 1 min left";
                }
			}
		}else if (secs >= MINUTE) {
            int mins = secs / MINUTE;
            int remainingSecs = (int)Math.floor(secs-mins*MINUTE);
            if (mins > 1) {
                if (remainingSecs > 1) {
                    retVal = mins + " mins " + remainingSecs + " secs left";
                } else if (remainingSecs == 0) {
                    retVal = mins + " mins left";
                }  else {
                    retVal = mins + " mins 1 sec left";
                }
			}else {
                if(remainingSecs > 1)  {
                    retVal = "1 min " +remainingSecs+ " secs left";
                } else if (remainingSecs == 0) {
                    retVal = "1 min left";
                } else{
                    retVal = "1 min 1 sec left";
                }
			}
		}else {
			secs = (int)Math.ceil(timeLeftSec);
			if (secs > 1) {
				retVal = secs + " secs left";
			}else{
				retVal = "1 sec left";
			}
		}
		
		return retVal;
	}
	
	/**
	 * Below one million the amount keeps two fractional places, below one hundred
	 * million it is shown whole, above that it is shown in thousands.
	 */
	public static String friendlyStringForFractionalCashHighAmount(double amount)
    {
		String result;

        if (amount < ONE_MILLION)
        {
			result = stringWithFractionalAmount(amount, 2);
        }
        else if (amount < ONE_HUNDRED_MILLION)
        {
			result = stringWithAmount(amount);
		}
		else
        {
			result = Long.toString((long)(amount / ONE_THOUSAND));
		}
		return result;
	}

    public static String friendlyStringForFractionalCashHighAmount(double amount, int paranthesis)
    {
		long OOM = (long) Math.pow(10, paranthesis);              //order of magnitude
        long tester = (long) (amount * 100);
		String result;

        if ((tester) < 0)
        {
			result = Long.toString((long)(amount / ONE_MILLION)) + "";

		}
        else if (tester < OOM || OOM < 0)
        {
			result = stringWithFractionalAmount(amount, 2);
		}
		else
        {
            tester = (long) amount;

			if (tester < OOM)
            {
				result = stringWithAmount(amount);
			}
            else if (tester >= ONE_THOUSAND)
            {
                tester = tester / ONE_THOUSAND;
				if (tester * 10L < OOM)
                {
					result = stringWithAmount(tester) + "";
				}
                else if (tester >= ONE_THOUSAND)
                {
					result = stringWithAmount(tester / ONE_THOUSAND) + "";
				}
                else
                {
					result = stringWithAmount(tester) + "";
				}
			}
            else
            {
				result = stringWithAmount(amount);
			}
		}
		return result;
	}

    public static String friendlyStringForCash(long num) {
        long n1 = num;
        String suffix = "";
        long remainder = 0;
        long factor = 1;

        if (num >= ONE_BILLION)
        {
            n1 = num/ONE_BILLION; // 1 billion
            remainder = (num % ONE_BILLION) - (num % ONE_MILLION);
            factor = ONE_BILLION;
            suffix = "";
        }
        else if (num >= ONE_MILLION)
        {
            n1 = num/ONE_MILLION; // 1 million
            remainder = (num % ONE_MILLION) - (num % ONE_THOUSAND);
            factor = ONE_MILLION;
            suffix = "";
        }

        String returnSting;
        if (remainder > 0)
            returnSting = stringWithAmount(n1) + "." + makeDecimalPart(remainder, factor) + suffix;
        else
            returnSting = stringWithAmount(n1) + suffix;

        return returnSting;
    }

    public static String makeDecimalPart(long num, long zeroSize) {
        String decimalPart = "";
        int leadingZeros;

        if (num == 0)
            return decimalPart;

        int in = String.valueOf(num).length();
        int out = String.valueOf(zeroSize).length();

        leadingZeros = out-in-1;
        if (leadingZeros < 0)
            leadingZeros = 0;

        while (leadingZeros > 0) {
            decimalPart = decimalPart.concat("0");
            leadingZeros -= 1;
        }

        num = stripTrailingZeroes(num);
        decimalPart = decimalPart.concat(Long.toString(num));

        return decimalPart;
    }

    public static long stripTrailingZeroes(long num){
        long result = num;

        while (result>0) {
            if (result % 10 == 0){
                result /= 10;
            } else {
                return result;
            }
        }

        return result;
    }

    public static String stringWithAmount(double amount)
    {
		return stringWithFractionalAmount(amount, 0);
	}

	public static String stringWithFractionalAmount(double amount, int decimalPlaces)
    {

		long integer = (long)amount;
        float fraction = (float) (amount - integer);
		String result = String.format(Locale.ENGLISH, "", integer);

        if (fraction != 0 && decimalPlaces != 0) {
            String fractionalResult = String.valueOf(fraction).substring(1);
            if (fractionalResult.length() > decimalPlaces + 1)
                fractionalResult = fractionalResult.substring(0, decimalPlaces + 1);
            result = result.concat(fractionalResult);
		}
		return result;
	}

    /**
     * Decode Base64 encoded buffer
     * converting numbers into characters.
     * @param inputBuffer char buffer containing base64 string
     * @param outputBuffer not written to
     * @return decoded length
     */
    public static int NewBase64Decode(char[] inputBuffer, char[] outputBuffer)
    {

        int outputBufferSize,inputPos,outputPos,accumulatePos,currentEight;
        char[] currentSix;
        
        char tempChar;
       	
        final int inputBufferLength = inputBuffer.length;

        outputBufferSize =
                ((inputBufferLength + BASE64_UNIT_SIZE - 1) /
                 BASE64_UNIT_SIZE) * BINARY_UNIT_SIZE;

        // Since every four bytes from the input in encoded
        // as three bytes of output data, given 'inputLength'
        // bytes we need the following as a temporary buffer:
        // (((inputLength + 3) / 4) * 3).
        char[] tempBuffer = new char[outputBufferSize];

        for (inputPos = 0, outputPos = 0;
        		inputPos < inputBufferLength;
             /* do nothing */) {

            // Accumulate
            currentSix = new char[BASE64_UNIT_SIZE];
            
            
            // Collect the next four usable characters
            for(accumulatePos = 0; inputPos < inputBufferLength; inputPos++) {
            	
            	tempChar = base64DecodeLookup[inputBuffer[inputPos]];

                // Skip characters that map to the ignored value
                if (tempChar == xx)
                    continue;

                currentSix[accumulatePos] = tempChar;
                
                if (++accumulatePos == BASE64_UNIT_SIZE) {
                    inputPos++;
                    break;
                }
            }


            // Shift into the right bit senquence
            currentEight =
                    // Top six bits + two bottom bits
                    (currentSix[0]) <<2 | currentSix[1] >>4;
            tempBuffer[outputPos] = (char) currentEight;
            
            currentEight =
                    // Four top of second + 4 top of four
                    (currentSix[1]) << 4 | currentSix[2] >> 2;
            tempBuffer[outputPos + 1] = (char) currentEight;
            
            
            currentEight =
                    // Two top of six + 6
                    (currentSix[2]) << 6 |  currentSix[3];
            tempBuffer[outputPos + 2] = (char) currentEight;
            
            outputPos += accumulatePos - 1;
        }

        return outputPos;
    }
    
    /**
     * Encode a buffer as Base64 without transforming by ASCII
     * conversion
     * @param inputBuffer
     * @param lineSeparator Whether "lines" are separated into
     * blocks of 64 encoded charachters
     * @param outputBuffer receives the encoded characters; must hold the encoded length
     * @return encoded length
     */
    public static int NewBase64Encode(char[] inputBuffer, boolean lineSeparator, char[] outputBuffer) {

        int outputBufferSize,inputPos,outputPos,inputBufferLength,maxInputPos;
        final int lineLength = 48;
        
         // Since this is (as the name implies) a Base64 encoder,
         // we need the output length to be four over three of the
         // input length. If the input is *not* divisible by three,
         // we need to pad with up to two bytes, hence the
         // funky comparison.
         inputBufferLength = inputBuffer.length;
         outputBufferSize = (inputBufferLength / 3 +
                             ((inputBufferLength % 3 != 0) ? 1 : 0))
                             * BASE64_UNIT_SIZE;

         if(lineSeparator)
				//Add size of line separation
         		outputBufferSize += (outputBufferSize / 64) * 2;
			
         // +1 For the null character; this makes
         // it suitable for C-style output but little else
         outputBufferSize += 1;

         // Allocate that array (in c++, we would have
         // checked for actual memory usage here)
         char[] tempBuffer = new char[outputBufferSize];

         // Walk the input array, stepping three and writing 4
         // according to base64's shifting rules
         // Each line takes 48 input characters, or the whole
         // input when lines are not separated
         for(outputPos = 0, inputPos = 0, maxInputPos = (lineSeparator) ? lineLength : inputBufferLength;
                inputPos < inputBufferLength; /* Do nothing */) {

                 if (maxInputPos > inputBufferLength)
                     maxInputPos = inputBufferLength;

                 // Burst input out in Base64 format into the temp buffer
                 for (/* Do nothing */;
                      inputPos + BINARY_UNIT_SIZE - 1 < maxInputPos;
                      inputPos += BINARY_UNIT_SIZE) {

                     tempBuffer[outputPos++] =
                             base64EncodeLookup[(inputBuffer[inputPos] & 0xfc) >> 2];
                     
                     tempBuffer[outputPos++] =
                             base64EncodeLookup[((inputBuffer[inputPos] & 0x03) << 4)
                                     |
                                     ((inputBuffer[inputPos + 1] & 0xf0) >> 4)];
                     
                     tempBuffer[outputPos++] =
                             base64EncodeLookup[((inputBuffer[inputPos + 1] & 0x0f) << 2)
                                     |
                                     ((inputBuffer[inputPos + 2] & 0xc0) >> 6)];
                     
                     tempBuffer[outputPos++] =
                             base64EncodeLookup[(inputBuffer[inputPos + 2] & 0x3f)];
                     }

                 // Handle spill around the end of the
                 // buffer (padding bytes).
                 if (maxInputPos == inputBufferLength) {
                     if (inputPos + 1 < inputBufferLength) {
                         tempBuffer[outputPos++] =
                                 base64EncodeLookup[(inputBuffer[inputPos] & 0xfc) >> 2];
                         
                         tempBuffer[outputPos++] =
                                 base64EncodeLookup[((inputBuffer[inputPos] & 0x03) << 4)
                                         |
                                         ((inputBuffer[inputPos + 1] & 0xf0) >> 4)];
                         
                         tempBuffer[outputPos++] =
                                 base64EncodeLookup[((inputBuffer[inputPos + 1] & 0x0f) << 2)];
                         
                         tempBuffer[outputPos++] = '=';
                     } else if(inputPos < inputBufferLength) {
                         tempBuffer[outputPos++] =
                                 base64EncodeLookup[(inputBuffer[inputPos] & 0xfc) >> 2];
                         
                         tempBuffer[outputPos++] =
                                 base64EncodeLookup[(inputBuffer[inputPos] & 0x03) << 4];
                         
                         tempBuffer[outputPos++] = '=';
                         tempBuffer[outputPos++] = '=';
                     }
                     break;
                 }
                 else {
                     tempBuffer[outputPos++] = '\r';
                     tempBuffer[outputPos++] = '\n';
                     maxInputPos += lineLength;
                 }
         }

        tempBuffer[outputPos] = 0;
        System.arraycopy(tempBuffer, 0, outputBuffer, 0, outputPos);

        return outputPos;
    }

	public static String base64Encode(String input) {
        // room for four characters for each three, padding and a line break for each 64
        char[] result = new char[input.length() * 2 + 4];
        int length = NewBase64Encode(input.toCharArray(), true, result);
    	return new String(result, 0, length);
    }
	
	public static String base64Decode(String input) {
        char[] result = null;
        int length = NewBase64Decode(input.toCharArray(), result);
    	return new String(result, 0, length);
    }

    /**
     * This method takes in raw data and encrypts it with the public key of a bundled certificate,
     * using standard RSA encryption, returning the encrypted data as a String.
     *
     * @param data Input data in standard string format, to be encrypted
     * @return Resulting Base64-encoded, encrypted representation of the input data
     */
    public static String encrypt(String data) {
        String value;
        try {
            // open public key file
            InputStream is = AppBase.instance().getAssets().open("public_key.der");
            DataInputStream dis = new DataInputStream(is);
            byte[] buf = new byte[is.available()];
            dis.readFully(buf);
            dis.close();
            // get factory
            CertificateFactory cf = CertificateFactory.getInstance("");
            // get cert
            Certificate c = cf.generateCertificate(new ByteArrayInputStream(buf));
            // get cert's public key
            PublicKey pk = c.getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // initialise for encryption
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            // get encrypted input data
            byte[] encripted = cipher.doFinal(data.getBytes());
            // get encoded String value
            value = new String(Base64.encode(encripted, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }

        return value;
    }
}
