package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.CollectionUtils;

/**
 * 动态字段工具类
 */
public class DynamicObjDataUtil {
    /**
     * Initial capacity for the id set built in getDataModelMulbasedataIds. It only sizes the set
     * and does not cap it.
     */
    private static final int DEFAULT_SIZE = 16;
    /**
     * Only static helpers live here, so construction is blocked. Every typed getter returns a
     * value only when it is already an instance of the target type, with no conversion. Anything
     * else (missing field, null, other type) falls back to null, false or the given default.
     */
    private DynamicObjDataUtil() {
    }

    /**
     * 获取数据模型中数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return BigDecimal,如果获取不到则返回null
     */
    public static BigDecimal getDataModelBigDecimalData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // No numeric conversion is done: a field holding Integer 5 or Long 5 gives null here,
            // not 5.
            return value instanceof BigDecimal ? (BigDecimal)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return BigDecimal，如果获取不到，则返回默认值
     */
    public static BigDecimal getDataModelBigDecimalData(final IDataModel dataModel, final String param,
        final BigDecimal defaultValue) {
        if (dataModel != null && param != null) {
            final BigDecimal value = DynamicObjDataUtil.getDataModelBigDecimalData(dataModel, param);
            // The default replaces null, which covers a missing field and a value of another type
            // alike. A null default makes this overload behave like the two-argument one.
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return BigDecimal,如果获取不到则返回null
     */
    public static BigDecimal getDataModelBigDecimalData(final IDataModel dataModel, final String param,
        final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof BigDecimal ? (BigDecimal)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param rowIndex     行号
     * @param defaultValue 默认值
     * @return BigDecimal，如果获取不到，则返回默认值
     */
    public static BigDecimal getDataModelBigDecimalData(final IDataModel dataModel, final String param,
        final int rowIndex, final BigDecimal defaultValue) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final BigDecimal value = DynamicObjDataUtil.getDataModelBigDecimalData(dataModel, param, rowIndex);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中数据，指定数据类型为Boolean，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return Boolean,如果获取不到值，则默认false
     */
    public static Boolean getDataModelBooleanData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // Boolean getters never return null. A missing field, a null value, a non-Boolean
            // value and a stored false all give FALSE, so callers cannot tell them apart.
            return value instanceof Boolean ? (Boolean)value : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Boolean，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return Boolean,如果获取不到值，则默认false
     */
    public static Boolean getDataModelBooleanData(final IDataModel dataModel, final String param, final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof Boolean ? (Boolean)value : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取数据模型数据，获取指定字段名称
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return 数据模型中的值
     */
    public static Object getDataModelData(final IDataModel dataModel, final String param) {
        // The property lookup comes first, so a field name the model does not define yields null
        // instead of being passed to getValue.
        if (dataModel != null && param != null) {
            final IDataEntityProperty dep = dataModel.getProperty(param);
            return dep == null ? null : dataModel.getValue(param);
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return 数据模型中的值
     */
    public static Object getDataModelData(final IDataModel dataModel, final String param, final int rowIndex) {
        // Only a negative row index is rejected here. An index past the last row is passed on to
        // getValue unchecked.
        if (dataModel != null && param != null && rowIndex >= 0) {
            final IDataEntityProperty dep = dataModel.getProperty(param);
            return dep == null ? null : dataModel.getValue(param, rowIndex);
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为Date，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return Date,如果获取不到则返回null
     */
    public static Date getDataModelDateData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // Timestamp extends Date, so a Timestamp value passes this check and is returned typed
            // as Date.
            return value instanceof Date ? (Date)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Date，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return Date,如果获取不到则返回null
     */
    public static Date getDataModelDateData(final IDataModel dataModel, final String param, final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof Date ? (Date)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为DynamicObject，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return DynamicObject,如果获取不到则返回null
     */
    public static DynamicObject getDataModelDynamicObjectData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            return value instanceof DynamicObject ? (DynamicObject)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为DynamicObject，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return DynamicObject,如果获取不到则返回null
     */
    public static DynamicObject getDataModelDynamicObjectData(final IDataModel dataModel, final String param,
        final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof DynamicObject ? (DynamicObject)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为DynamicObjectCollection，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return DynamicObjectCollection,如果获取不到则返回null
     */
    public static DynamicObjectCollection getDataModelDynamicObjectCollectionData(final IDataModel dataModel,
        final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            return value instanceof DynamicObjectCollection ? (DynamicObjectCollection)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为Integer，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return Integer,如果获取不到则返回null
     */
    public static Integer getDataModelIntegerData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // The type must match exactly: a Long value yields null here, and getDataModelLongData
            // likewise returns null for an Integer.
            return value instanceof Integer ? (Integer)value : null;
        }
        return null;
    }
    /**
     * 获取数据模型中数据，指定数据类型为Long，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return Long,如果获取不到则返回null
     */
    public static Long getDataModelLongData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            return value instanceof Long ? (Long)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Integer，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return Integer,如果获取不到则返回null
     */
    public static Integer getDataModelIntegerData(final IDataModel dataModel, final String param, final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof Integer ? (Integer)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Long，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return Long,如果获取不到则返回null
     */
    public static Long getDataModelLongData(final IDataModel dataModel, final String param, final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof Long ? (Long)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Integer，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param rowIndex     行号
     * @param defaultValue 默认值
     * @return Integer，如果获取不到，则返回默认值
     */
    public static Integer getDataModelIntegerData(final IDataModel dataModel, final String param, final int rowIndex,
        final Integer defaultValue) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Integer value = DynamicObjDataUtil.getDataModelIntegerData(dataModel, param, rowIndex);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中数据，指定数据类型为Integer，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return Integer，如果获取不到，则返回默认值
     */
    public static Integer getDataModelIntegerData(final IDataModel dataModel, final String param,
        final Integer defaultValue) {
        if (dataModel != null && param != null) {
            final Integer value = DynamicObjDataUtil.getDataModelIntegerData(dataModel, param);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中数据，指定数据类型为LocaleString，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return ILocaleString,如果获取不到则返回null
     */
    public static ILocaleString getDataModelLocaleStringData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            return value instanceof ILocaleString ? (ILocaleString)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为LocaleString，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return ILocaleString,如果获取不到则返回null
     */
    public static ILocaleString getDataModelLocaleStringData(final IDataModel dataModel, final String param,
        final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof ILocaleString ? (ILocaleString)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中数据，指定数据类型为String，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return String,如果获取不到则返回null
     */
    public static String getDataModelStringData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // Unlike the other typed getters, any non-null value is accepted and turned into text
            // with toString. For example BigDecimal 1.50 gives "1.50", and a DynamicObject value
            // gives whatever its toString returns.
            return value == null ? null : value.toString();
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为String，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return String,如果获取不到则返回null
     */
    public static String getDataModelStringData(final IDataModel dataModel, final String param, final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value == null ? null : value.toString();
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为String，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param rowIndex     行号
     * @param defaultValue 默认值
     * @return String,如果获取不到则返回默认值
     */
    public static String getDataModelStringData(final IDataModel dataModel, final String param, final int rowIndex,
        final String defaultValue) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final String value = DynamicObjDataUtil.getDataModelStringData(dataModel, param, rowIndex);
            // Only null is replaced, so an empty string from the model is returned as is rather
            // than the default.
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中数据，指定数据类型为String，指定字段
     *
     * @param dataModel    数据模型
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return String,如果获取不到则返回默认值
     */
    public static String getDataModelStringData(final IDataModel dataModel, final String param,
        final String defaultValue) {
        if (dataModel != null && param != null) {
            final String value = DynamicObjDataUtil.getDataModelStringData(dataModel, param);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取数据模型中数据，指定数据类型为Timestamp，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @return Timestamp,如果获取不到则返回null
     */
    public static Timestamp getDataModelTimestampData(final IDataModel dataModel, final String param) {
        if (dataModel != null && param != null) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param);
            // The reverse does not hold: a plain Date value is not a Timestamp and gives null
            // here.
            return value instanceof Timestamp ? (Timestamp)value : null;
        }
        return null;
    }

    /**
     * 获取数据模型中指定行数据，指定数据类型为Timestamp，指定字段
     *
     * @param dataModel 数据模型
     * @param param     字段名称
     * @param rowIndex  行号
     * @return Timestamp,如果获取不到则返回null
     */
    public static Timestamp getDataModelTimestampData(final IDataModel dataModel, final String param,
        final int rowIndex) {
        if (dataModel != null && param != null && rowIndex >= 0) {
            final Object value = DynamicObjDataUtil.getDataModelData(dataModel, param, rowIndex);
            return value instanceof Timestamp ? (Timestamp)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return BigDecimal，获取不到返回null
     */
    public static BigDecimal getDynamicObjectBigDecimalData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof BigDecimal ? (BigDecimal)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为BigDecimal，指定字段
     *
     * @param dynObj       dynObj
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return BigDecimal，获取不到返回默认值
     */
    public static BigDecimal getDynamicObjectBigDecimalData(final DynamicObject dynObj, final String param,
        final BigDecimal defaultValue) {
        if (dynObj != null && param != null) {
            BigDecimal value = DynamicObjDataUtil.getDynamicObjectBigDecimalData(dynObj, param);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取动态对象中数据，指定数据类型为Boolean，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return Boolean，获取不到返回默认值false
     */
    public static Boolean getDynamicObjectBooleanData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof Boolean ? (Boolean)value : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取动态对象数据
     *
     * @param dynObj 动态对象
     * @param param  字段名称
     * @return 动态对象数据
     */
    public static Object getDynamicObjectData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            // Each guard returns null, so a field not declared in the entity's properties never
            // reaches dynObj.get. A missing entity type or an empty property set is treated the
            // same as an unknown field.
            final IDataEntityType det = dynObj.getDataEntityType();
            if (det == null) {
                return null;
            }
            final DataEntityPropertyCollection depc = det.getProperties();
            if (DynamicObjDataUtil.isEmptyList(depc)) {
                return null;
            }
            if (!depc.containsKey(param)) {
                return null;
            }
            return dynObj.get(param);
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为Date，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return Date，获取不到返回null
     */
    public static Date getDynamicObjectDateData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof Date ? (Date)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为DynamicObject，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return DynamicObject，获取不到返回null
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof DynamicObject ? (DynamicObject)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为Integer，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return Integer，获取不到返回null
     */
    public static Integer getDynamicObjectIntegerData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof Integer ? (Integer)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为Integer，指定字段
     *
     * @param dynObj       dynObj
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return Integer，获取不到返回默认值
     */
    public static Integer getDynamicObjectIntegerData(final DynamicObject dynObj, final String param,
        final Integer defaultValue) {
        if (dynObj != null && param != null) {
            Integer value = DynamicObjDataUtil.getDynamicObjectIntegerData(dynObj, param);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取动态对象中数据，指定数据类型为LocaleString，指定字段
     *
     * @param dynObj dynObj
     * @param param  字段名称
     * @return ILocaleString，获取不到返回null
     */
    public static ILocaleString getDynamicObjectLocaleStringData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof ILocaleString ? (ILocaleString)value : null;
        }
        return null;
    }

    /**
     * 获取动态对象中数据pkValue
     *
     * @param dynObj dynObj
     * @return Long pk，获取不到返回-1
     */
    public static Long getDynamicObjectPK(DynamicObject dynObj) {
        // A null object and a null key both map to -1, so -1 cannot be told apart from a real key
        // of -1.
        final Object pkObj = dynObj == null ? null : dynObj.getPkValue();
        Long pk = -1L;
        if (pkObj instanceof Long) {
            pk = (Long)pkObj;
        } else if (pkObj != null) {
            pk = Long.parseLong(pkObj.toString());
        }
        return pk;
    }

    /**
     * 获取动态对象中数据，指定数据类型为String，指定字段
     *
     * @param dynObj dynObj
     * @param param 字段名称
     * @return String
     */
    public static String getDynamicObjectStringData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value == null ? null : value.toString();
        }
        return null;
    }

    /**
     * 获取动态对象中数据，指定数据类型为String，指定字段
     *
     * @param dynObj       dynObj
     * @param param        字段名称
     * @param defaultValue 默认值
     * @return String
     */
    public static String getDynamicObjectStringData(final DynamicObject dynObj, final String param,
        final String defaultValue) {
        if (dynObj != null && param != null) {
            String value = DynamicObjDataUtil.getDynamicObjectStringData(dynObj, param);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    /**
     * 获取动态对象中数据，指定数据类型为Long，指定字段
     * @param dynObj dynObj
     * @param param 字段名
     * @return Long
     */
    public static Long getDynamicObjectLongData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof Long ? (Long)value : null;
        }
        return null;
    }
    /**
     * 获取动态对象中数据，指定数据类型为Timestamp，指定字段
     * @param dynObj dynObj
     * @param param 字段名
     * @return Timestamp
     */

    public static Timestamp getDynamicObjectTimestampData(final DynamicObject dynObj, final String param) {
        if (dynObj != null && param != null) {
            final Object value = DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
            return value instanceof Timestamp ? (Timestamp)value : null;
        }
        return null;
    }
    /**
     * Returns true for null and for an empty list alike. The raw List type accepts any element
     * type.
     */
    public static boolean isEmptyList(final List list) {
        if (list == null) {
            return true;
        }
        if (list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 获取数据模型中多基础数据ids
     *
     * @param model 数据模型
     * @param param 字段名称
     * @return Set
     */
    public static Set<Long> getDataModelMulbasedataIds(final IDataModel model, final String param) {
        // A missing field, or a value that is not a DynamicObjectCollection, arrives as null and
        // yields an empty set.
        DynamicObjectCollection mulbaseDataInfos = getDataModelDynamicObjectCollectionData(model, param);
        return getDataModelMulbasedataIds(mulbaseDataInfos);
    }


    /**
     * 获取多基础数据集合中的基础数据ids
     *
     * @param mulbaseDataInfos 多基础数据集合
     * @return Set
     */
    public static Set<Long> getDataModelMulbasedataIds(DynamicObjectCollection mulbaseDataInfos) {
        // Always returns a new mutable set, never null. Duplicate ids collapse into one, and
        // iteration order is not kept.
        Set<Long> retSet = new HashSet<>(DEFAULT_SIZE);
        if (CollectionUtils.isEmpty(mulbaseDataInfos)) {
            return retSet;
        }
        for (DynamicObject mulbaseData : mulbaseDataInfos) {
            // Null rows and rows without a base-data id are skipped rather than failing.
            if (null == mulbaseData) {
                continue;
            }
            Long fbasedataidId = mulbaseData.getLong("fbasedataid_id");
            if (null == fbasedataidId) {
                continue;
            }
            retSet.add(fbasedataidId);
        }
        return retSet;
    }

    /**
     * set属性值，属性不存在时不设置
     * @param dynamicObject 动态对象
     * @param property 属性名
     * @param value 值
     */
    public static void setPropValue(DynamicObject dynamicObject, String property, Object value) {
        // An unknown property is ignored silently, so a misspelled name leaves the object
        // unchanged. A null object throws NullPointerException.
        if (dynamicObject.containsProperty(property)) {
            dynamicObject.set(property, value);
        }
    }

    /**
     * set附件值
     * @param rowObj 行对象
     * @param propKey 附件属性名
     * @param value 附件属性Map列表
     */
    public static void setAttachMentValue(DynamicObject rowObj, String propKey, Object value) {
        // A value that is not a List is ignored without error. Each Map becomes a new row appended
        // after the existing rows, so calling twice with the same list duplicates the attachments.
        if (rowObj.containsProperty(propKey) && value instanceof List) {
            DynamicObjectCollection attachMents = rowObj.getDynamicObjectCollection(propKey);
            // This cast is unchecked: list elements must be Map<String, Object>. Any other element
            // type throws ClassCastException when the loop reaches it.
            List<Map<String, Object>> originAttachs = (List<Map<String, Object>>) value;
            for (Map<String, Object> attachProps : originAttachs) {
                DynamicObject newAttachRow = attachMents.addNew();
                Set<Map.Entry<String,Object>> entrySet = attachProps.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Keys with no matching property on the new row are dropped by setPropValue,
                    // so each row keeps only the entries the entity defines.
                    setPropValue(newAttachRow, entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
