/*
 * Stores a private-key PEM text and a public-key PEM text in two files in the app's internal
 * storage. storeKeys writes both texts, and readPrivateKey and readPublicKey return them. All
 * reads go through readFromInputStream, which rebuilds the text line by line. A missing file gives
 * "" for the Context-based read and null for the File-based read.
 */
package unique.packagename.settings.cert;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DtlsKeyStore {

	private static final String KEY_PRIVATE_PEM = "private_pem.data";
	private static final String KEY_PUBLIC_PEM = "public_pem.data";

	private void writeToFile(Context context, String data, String fileName) 
	{  
		try 
		{  
			// MODE_PRIVATE replaces any existing file. A failure is only logged, so storeKeys may
			// write one key file and not the other.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));  
			outputStreamWriter.write(data);  
			outputStreamWriter.close();  
		}  

		catch (IOException e)
		{  
			Log.e("File write failed: ", e);
		} 
	}

	public String readFromFile(File file) 
	{  
		try 
		{  
			FileInputStream inputStrean = new FileInputStream(file);
			// The stream is closed inside readFromInputStream once reading succeeds.
			return readFromInputStream(inputStrean);
		}  
		catch (FileNotFoundException e) 
		{  
			Log.v("Dtls file not found " + file.getAbsolutePath());
			// Unlike the Context-based overload, a missing file yields null here rather than "".
			return null;
		}
	}

	public String readFromFile(Context context, String fileName) 
	{  
		try 
		{  
			InputStream inputStrean = context.openFileInput(fileName);  
			return readFromInputStream(inputStrean);  
		}  
		catch (FileNotFoundException e)
		{  
			Log.v("Dtls file not found " +  fileName);
			return "";
		}
	}

	public String readFromInputStream(InputStream inputStrean)
	{
		String ret = "";
		if ( inputStrean != null ) 
		{  
			try
			{  
				InputStreamReader inputStreamReader = new InputStreamReader(inputStrean);  
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);  
				String receiveString = "";  
				StringBuilder stringBuilder = new StringBuilder();  
				// readLine strips the line terminators, and each line gets "\n" back, so "a\r\nb"
				// becomes "a\nb\n" and an empty file gives "".
				while ( (receiveString = bufferedReader.readLine()) != null )
				{  
					stringBuilder.append(receiveString);
					stringBuilder.append("\n");
				}  
				inputStrean.close();
				ret = stringBuilder.toString();  
			}
			catch (FileNotFoundException e) {  
				Log.v("Dtls file not found ");
			} catch (IOException e) {  
				Log.e("Can not read file: " + e.toString());
			}
		}

		// "" is returned for a null stream or after a read error, and any partly read text is
		// dropped.
		return ret;
	}

	public String  readPrivateKey(Context context)
	{  
		return readFromFile(context, KEY_PRIVATE_PEM);
	}

	public String  readPublicKey(Context context)
	{  
		return readFromFile(context, KEY_PUBLIC_PEM);
	}

	public void storeKeys(Context context, String privateKey, String publicKey)
	{
		this.writeToFile(context, privateKey, KEY_PRIVATE_PEM);
		this.writeToFile(context, publicKey, KEY_PUBLIC_PEM);
	}  
}
