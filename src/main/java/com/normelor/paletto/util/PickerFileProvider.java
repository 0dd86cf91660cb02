package com.normelor.paletto.util;

import android.support.v4.content.FileProvider;

/**
 * The file picker's FileProvider: the picker hands back content://&lt;package&gt;.provider/root/... for the
 * picked file. A manifest can hold one provider entry per class, and the app's own FileProvider entry
 * serves .fileprovider, so this authority gets its own class.
 */
public class PickerFileProvider extends FileProvider {
}
