/*
 * Loads an Aspose Words or Cells license from a file whose text is either the license XML itself
 * or an encrypted form of it. When the text is encrypted, it is decrypted through Security before
 * the bytes go to the library's License object. encodeLicense produces the encrypted form that the
 * two apply methods accept.
 */
package com.draroto.aspose;

import com.aspose.words.License;
import com.draroto.atlassian.Security;
import com.draroto.lib.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AsposeLicenseEncrypted {

    public static String encodeLicense(String license) {
        String out = Security.encryptStatic(license);
        return out;
    }

    public static String decodeLicense(String encodedLicense) {
        String out = Security.decryptStatic(encodedLicense);
        return out;
    }

    public static void applyLicenseAsposeWordFromFileEncryptedOrNot(String path) throws Exception {
        String content = FileUtil.readUtf8File(path);
        // Text that does not start with the license tag is treated as encrypted. Leading
        // whitespace before the tag also sends plain XML to decryption.
        if (!content.startsWith("<License")) {
            content = AsposeLicenseEncrypted.decodeLicense(content);
        }
        // The second test catches a decryption result that is still not license XML.
        if (!content.startsWith("<License")) {
            throw new Exception("Unable to read license");
        }
        InputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        License license = new License();
        license.setLicense(stream);
    }

    public static void applyLicenseAsposeCellsFromFileEncryptedOrNot(String path) throws Exception {
        String content = FileUtil.readUtf8File(path);
        if (!content.startsWith("<License")) {
            content = AsposeLicenseEncrypted.decodeLicense(content);
        }
        // This is the same prefix test as the Words loader; only the Cells License class differs.
        if (!content.startsWith("<License")) {
            throw new Exception("Unable to read license");
        }
        InputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        com.aspose.cells.License license = new com.aspose.cells.License();
        license.setLicense(stream);
    }

}
