/*
 * Wraps another AssetProvider and serves a generated user stylesheet under the identifier
 * "userStyle.css", passing every other identifier to the wrapped provider. Its StyleSheetBuilder
 * is exposed, so registering fonts or updating layout settings changes the bytes returned for
 * later requests.
 */
package com.fenlerel.msrmsdk.epub.css;

import com.fenlerel.msrmsdk.AssetProvider;
import com.fenlerel.msrmsdk.AssetResult;
import com.fenlerel.msrmsdk.ByteBufferResult;
import com.fenlerel.msrmsdk.MissingResourceObserver;

public class UserStyleAssets implements AssetProvider {
    private final AssetProvider delegate;
    private final StyleSheetBuilder userStyleSheet = new StyleSheetBuilder();

    public UserStyleAssets(AssetProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setMissingResourceObserver(MissingResourceObserver observer) {

    }

    @Override
    public void unsetMissingResourceObserver(MissingResourceObserver observer) {

    }

    @Override
    public AssetResult getAssetBytes(String identifier) {
        // The match is exact and case-sensitive, and the whole byte array is returned with its
        // full length.
        if (identifier.compareTo("userStyle.css") == 0) {
            byte[] styleBytes = userStyleSheet.getStyleBytes();
            return new ByteBufferResult(styleBytes, styleBytes.length);
        }
        else {
            return delegate.getAssetBytes(identifier);
        }
    }

    public StyleSheetBuilder getUserStyleSheet() {
        return userStyleSheet;
    }
}
