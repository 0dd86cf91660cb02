/*
 * Routes Realm's schema and object operations for eight model classes to one proxy class per
 * model. Each entry point finds the model class, compares it with the eight known classes in turn,
 * and forwards to the matching proxy's static method; a class with no branch ends in
 * getMissingProxyClassException. MODEL_CLASSES, the schema map and every if-else chain list the
 * same eight classes, so adding a model means updating all of them. newInstance passes row data to
 * the new proxy through the shared BaseRealm object context, which it fills before construction
 * and clears afterwards.
 */
package io.realm;

import com.normelor.paletto.model.Diary;
import com.normelor.paletto.model.GradationColor;
import com.normelor.paletto.model.Palette;
import com.normelor.paletto.model.PaletteSet;
import com.normelor.paletto.model.PalettoKit;
import com.normelor.paletto.model.Tag;
import com.normelor.paletto.model.Template;
import com.normelor.paletto.model.TemplateSet;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private, so only code in io.realm can reach it directly; every dispatch compares classes
 * with equals, so a subclass of a model class matches none of the branches.
 */
@RealmModule
class DiaryModuleMediator extends RealmProxyMediator {

    /**
     * Fixed, read-only set of the eight model classes; getModelClasses returns this same instance
     * on every call, and the unmodifiable wrapper makes any add or remove throw
     * UnsupportedOperationException.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Filled in a local set first so the final field is assigned once, already wrapped;
        // HashSet keeps no order, so callers must not rely on the order of the add calls below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        modelClasses.add(Palette.class);
        modelClasses.add(Diary.class);
        modelClasses.add(Tag.class);
        modelClasses.add(Template.class);
        modelClasses.add(PaletteSet.class);
        modelClasses.add(TemplateSet.class);
        modelClasses.add(PalettoKit.class);
        modelClasses.add(GradationColor.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on each call, keyed by model class, holding the schema each proxy expects
     * its table to have; its eight keys are the same classes as MODEL_CLASSES.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>();
        infoMap.put(Palette.class, PaletteRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Diary.class, DiaryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Tag.class, TagRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Template.class, TemplateRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(PaletteSet.class, PaletteSetRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(TemplateSet.class, TemplateSetRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(PalettoKit.class, PalettoKitRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(GradationColor.class, GradationColorRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Asks the matching proxy to check its table in the given shared Realm against the expected
     * columns and returns that proxy's column info; allowExtraColumns is passed through unchanged.
     */
    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm realm, boolean allowExtraColumns) {
        // checkClass from the parent mediator runs before any comparison; the final else covers a
        // class that gets past it without matching one of the eight branches.
        checkClass(clazz);

        if (clazz.equals(Palette.class)) {
            return PaletteRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(Diary.class)) {
            return DiaryRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(Tag.class)) {
            return TagRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(Template.class)) {
            return TemplateRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(PaletteSet.class)) {
            return PaletteSetRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(TemplateSet.class)) {
            return TemplateSetRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(PalettoKit.class)) {
            return PalettoKitRealmProxy.validateTable(realm, allowExtraColumns);
        } else if (clazz.equals(GradationColor.class)) {
            return GradationColorRealmProxy.validateTable(realm, allowExtraColumns);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the table name that the matching proxy reports, using the same
     * checkClass-then-compare order as validateTable.
     */
    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(Palette.class)) {
            return PaletteRealmProxy.getTableName();
        } else if (clazz.equals(Diary.class)) {
            return DiaryRealmProxy.getTableName();
        } else if (clazz.equals(Tag.class)) {
            return TagRealmProxy.getTableName();
        } else if (clazz.equals(Template.class)) {
            return TemplateRealmProxy.getTableName();
        } else if (clazz.equals(PaletteSet.class)) {
            return PaletteSetRealmProxy.getTableName();
        } else if (clazz.equals(TemplateSet.class)) {
            return TemplateSetRealmProxy.getTableName();
        } else if (clazz.equals(PalettoKit.class)) {
            return PalettoKitRealmProxy.getTableName();
        } else if (clazz.equals(GradationColor.class)) {
            return GradationColorRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a proxy object for a row; the proxy constructors take no arguments, so the Realm,
     * row, column info, default-value flag and excluded fields reach them only through the object
     * context filled below.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // One context object is fetched up front so the same instance is both filled and cleared
        // in this call.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Filled before checkClass and before any constructor runs, so whichever proxy is
            // built has its row data already in place; the cast requires baseRealm to be a
            // BaseRealm.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(Palette.class)) {
                return clazz.cast(new PaletteRealmProxy());
            } else if (clazz.equals(Diary.class)) {
                return clazz.cast(new DiaryRealmProxy());
            } else if (clazz.equals(Tag.class)) {
                return clazz.cast(new TagRealmProxy());
            } else if (clazz.equals(Template.class)) {
                return clazz.cast(new TemplateRealmProxy());
            } else if (clazz.equals(PaletteSet.class)) {
                return clazz.cast(new PaletteSetRealmProxy());
            } else if (clazz.equals(TemplateSet.class)) {
                return clazz.cast(new TemplateSetRealmProxy());
            } else if (clazz.equals(PalettoKit.class)) {
                return clazz.cast(new PalettoKitRealmProxy());
            } else if (clazz.equals(GradationColor.class)) {
                return clazz.cast(new GradationColorRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Cleared in finally so this row's data does not carry over to a later newInstance
            // call, even when checkClass or the missing-proxy exception throws.
            objectContext.clear();
        }
    }

    /**
     * Hands out the shared unmodifiable set, not a copy.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies an object into the Realm, or lets the proxy update an existing one when update is
     * true; the cache map is passed to the proxy unchanged. No checkClass call is made here; the
     * class is taken from obj itself.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: for a managed Diary proxy, getSuperclass yields Diary.class and the Diary
        // branch runs; a plain Diary yields Diary.class directly, so both kinds reach
        // DiaryRealmProxy.copyOrUpdate.
        if (clazz.equals(Palette.class)) {
            return clazz.cast(PaletteRealmProxy.copyOrUpdate(realm, (Palette) obj, update, cache));
        } else if (clazz.equals(Diary.class)) {
            return clazz.cast(DiaryRealmProxy.copyOrUpdate(realm, (Diary) obj, update, cache));
        } else if (clazz.equals(Tag.class)) {
            return clazz.cast(TagRealmProxy.copyOrUpdate(realm, (Tag) obj, update, cache));
        } else if (clazz.equals(Template.class)) {
            return clazz.cast(TemplateRealmProxy.copyOrUpdate(realm, (Template) obj, update, cache));
        } else if (clazz.equals(PaletteSet.class)) {
            return clazz.cast(PaletteSetRealmProxy.copyOrUpdate(realm, (PaletteSet) obj, update, cache));
        } else if (clazz.equals(TemplateSet.class)) {
            return clazz.cast(TemplateSetRealmProxy.copyOrUpdate(realm, (TemplateSet) obj, update, cache));
        } else if (clazz.equals(PalettoKit.class)) {
            return clazz.cast(PalettoKitRealmProxy.copyOrUpdate(realm, (PalettoKit) obj, update, cache));
        } else if (clazz.equals(GradationColor.class)) {
            return clazz.cast(GradationColorRealmProxy.copyOrUpdate(realm, (GradationColor) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a detached copy of a proxy object, with the proxy given 0 as the starting depth and
     * maxDepth as the limit; the cache map is passed on unchanged.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is expected to be a proxy generated by RealmProxy,
        // so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Each branch casts the object to its own model type for the proxy call, then casts the
        // proxy's result back to E through clazz.
        if (clazz.equals(Palette.class)) {
            return clazz.cast(PaletteRealmProxy.createDetachedCopy((Palette) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Diary.class)) {
            return clazz.cast(DiaryRealmProxy.createDetachedCopy((Diary) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Tag.class)) {
            return clazz.cast(TagRealmProxy.createDetachedCopy((Tag) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Template.class)) {
            return clazz.cast(TemplateRealmProxy.createDetachedCopy((Template) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(PaletteSet.class)) {
            return clazz.cast(PaletteSetRealmProxy.createDetachedCopy((PaletteSet) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(TemplateSet.class)) {
            return clazz.cast(TemplateSetRealmProxy.createDetachedCopy((TemplateSet) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(PalettoKit.class)) {
            return clazz.cast(PalettoKitRealmProxy.createDetachedCopy((PalettoKit) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GradationColor.class)) {
            return clazz.cast(GradationColorRealmProxy.createDetachedCopy((GradationColor) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a constant true to the parent mediator; nothing in this class changes it.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
