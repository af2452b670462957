package com.jalretia;

import java.io.StringWriter;
import java.security.PublicKey;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;

class PEMConverter 
{

    static String tag = "PEMConverter";

    /**
     * Convert a PublicKey into a PEM string
     * @return PEM public key, or an empty string on failure
     */
    public static String toPem(PublicKey key)
    {
		String str = "";

        try
        {
			StringWriter out = new StringWriter();
			JcaPEMWriter pemWrtr = new JcaPEMWriter(out);
			pemWrtr.writeObject(key);
			pemWrtr.close();
			str = new String(out.toString());

		}
		catch (Exception ex)
		{
			Log.errorThrowable(tag, ex.getMessage(), ex);
		}
		return str;
    }
}
