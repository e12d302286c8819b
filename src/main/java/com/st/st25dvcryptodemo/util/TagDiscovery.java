package com.st.st25dvcryptodemo.util;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import timber.log.Timber;

/**
 * Identifies a tapped tag in the background and reports it on the UI thread: an ST25DVTag for an
 * ST25DV, an NFCTag for any other type 5 tag, or a null tag and its error.
 */
public class TagDiscovery extends AsyncTask<Tag, Void, NFCTag> {

    public interface OnTagDiscoveryCompletedListener {
        void onTagDiscoveryCompleted(NFCTag tag, TagHelper.ProductID productID, STException error);
    }

    private final OnTagDiscoveryCompletedListener mListener;
    private TagHelper.ProductID mProductID = TagHelper.ProductID.PRODUCT_UNKNOWN;
    private STException mError;

    public TagDiscovery(OnTagDiscoveryCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected NFCTag doInBackground(Tag... androidTags) {
        try {
            AndroidReaderInterface readerInterface = AndroidReaderInterface.newInstance(androidTags[0]);
            if (readerInterface == null) {
                // Not a type 5 (ISO 15693) tag
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            // Android gives the UID least significant byte first
            byte[] uid = Util.reverseByteArray(androidTags[0].getId());
            mProductID = TagHelper.identifyTypeVProduct(uid);
            Timber.d("Product: " + mProductID);

            switch (mProductID) {
                case PRODUCT_ST_ST25DV04K_I:
                case PRODUCT_ST_ST25DV04K_J:
                case PRODUCT_ST_ST25DV64K_I:
                case PRODUCT_ST_ST25DV64K_J:
                    return new ST25DVTag(readerInterface, uid);
                default:
                    return new NFCTag(readerInterface, uid);
            }
        } catch (STException e) {
            Timber.e("Tag discovery failed: " + e.getMessage());
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(NFCTag tag) {
        mListener.onTagDiscoveryCompleted(tag, mProductID, mError);
    }
}
