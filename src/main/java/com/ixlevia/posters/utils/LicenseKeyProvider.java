/*
 * Supplies a name and a signature algorithm through NamedAlgorithm. The name comes from decrypting
 * a fixed hex literal with DesCipher, keyed by ResourceUtils.getEncodedValue(). The algorithm is
 * the constant SHA1withRSA.
 */
package com.ixlevia.posters.utils;

import com.ixlevia.photostudio.billing.utils.DesCipher;
import com.ixlevia.photostudio.utils.NamedAlgorithm;
import com.ixlevia.photostudio.utils.ResourceUtils;

public class LicenseKeyProvider implements NamedAlgorithm {

    /**
     * Any exception thrown by the decryption is swallowed and an empty string is returned instead,
     * so getName never passes a decryption error on to its caller.
     */
    private String decryptKey(String text) {
        try {
            return DesCipher.decrypt(ResourceUtils.getEncodedValue(), text);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getName() {
        // Only the first 800 characters of the literal are passed to decryptKey.
        return decryptKey("BA81EECB69CCD157F2467BD880892B475B42B135C4532885EBA009A15512CBF0F1B71DF66C4395F9AC9CACD6BC41D1C1E5F0EA2061E48977B2E409946ECED67CEFC41C6887DB54D1376E7D4BB137318C42B709B4798CBC78D20AF7C9C79673F7235CD0FB824BFCE9F71408C9682A148B4C386883382FBEAFCE6A29EF14D78B8AE499907764D972FA1D91B1176F9017D5F86CE22AF22B7CB8DFE221AD9DDA2018B4E6A5961520E38158226A589913BF719C563CEED45272F563DBEA8D8A17E4999FEDE062D211ACB990C1430617B2E600EB430078BA8013374F31E722676C4316BE244E33745D23BFF48FEE09F5EF5BE0E4D48BD0C4E3E4B97852898C5621C21FC43B9A1A345EF9E35C8BB5F5F81EB913CB6866DB245C8023A9320153CB76594076E352B9B0745AE6335C116128C5B2ED5E9AC315B16DE0701B0B4C0BB3910AF438345729FC326D3BB6607804C1325B34D46570894CCC4129EC5372D2888C121CAE4DE1E284B6366C6C839AA9C215911E8AB7EA0274A048B420010581EF07EC70B8C8C5255C925E61846B053A33CD2062CE0F".substring(0, 0+800));
    }

    @Override
    public String getAlgorithm() {
        return "SHA1withRSA";
    }
}
