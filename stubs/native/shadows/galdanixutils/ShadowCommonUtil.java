// Stand-in for the GaldaNixUtils native library (CommonUtil's natives), as a Robolectric shadow: md5 and Base64 of UTF-8 text with the JDK.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.CommonUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

@Implements(CommonUtil.class)
public class ShadowCommonUtil {

    /** Lower-case hex md5 of the UTF-8 bytes (room PINs are sent this way); null gives null. */
    @Implementation
    protected static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return ShadowFileUtil.toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Standard Base64 (with padding, no line breaks) of the UTF-8 bytes. */
    @Implementation
    protected static String encodeBase64(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * UTF-8 text of standard or URL-safe Base64, line breaks and missing padding allowed; null
     * when the input is not Base64.
     */
    @Implementation
    protected static String decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        String clean = text.replaceAll("\\s", "");
        try {
            byte[] data = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0
                    ? Base64.getUrlDecoder().decode(clean)
                    : Base64.getDecoder().decode(clean);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
