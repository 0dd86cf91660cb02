/*
 * Declares a getter and setter pair for each stored Diary field, named realmGet$ and realmSet$
 * plus the field name, so Diary values can be read and written through these accessors. palette
 * and template hold single linked objects, tags holds a list of Tag links, and the other fields
 * hold plain values.
 */
package io.realm;

import com.normelor.paletto.model.Palette;
import com.normelor.paletto.model.Tag;
import com.normelor.paletto.model.Template;

public interface DiaryRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public Palette realmGet$palette();
    public void realmSet$palette(Palette value);
    public Template realmGet$template();
    public void realmSet$template(Template value);
    public RealmList<Tag> realmGet$tags();
    public void realmSet$tags(RealmList<Tag> value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public long realmGet$createdAt();
    public void realmSet$createdAt(long value);
    public boolean realmGet$isTextColorWhite();
    public void realmSet$isTextColorWhite(boolean value);
    public double realmGet$backgroundAlpha();
    public void realmSet$backgroundAlpha(double value);
    public boolean realmGet$backgroundDimmed();
    public void realmSet$backgroundDimmed(boolean value);
    public int realmGet$dateFormatType();
    public void realmSet$dateFormatType(int value);
    public String realmGet$signature();
    public void realmSet$signature(String value);
    /**
     * groupId is the only boxed number, so of the numeric fields only it can hold null; id,
     * createdAt, dateFormatType and the double fields are primitives.
     */
    public Integer realmGet$groupId();
    public void realmSet$groupId(Integer value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public double realmGet$fontSize();
    public void realmSet$fontSize(double value);
    public String realmGet$platform();
    public void realmSet$platform(String value);
    public String realmGet$timeZoneId();
    public void realmSet$timeZoneId(String value);
}
