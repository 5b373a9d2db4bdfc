package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * 反冲联动生单表单限定查询单据
 * 
 * <p>反冲联动生单表单限定查询单据
 *
 */
public interface IBackFlushFormProvideQueryMapper {
	
	/**
	 * 设置源单查询单据类型
	 * @param model 表单领域模型
	 */
	void provideQueryMapper(AbstractFormDataModel model);
	
	/**
	 * 设置源单查询过滤条件
	 * @param model 表单领域模型
	 * @param filter 过滤条件
	 * @param formid 单据标识
	 */
	void provideQueryQFilter(IDataModel model, QFilter filter, String formid);
}
