/*
 * Contract for supplying the inventory DataSet used by material-issue difference sharing, built
 * from the given filters and form data model.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public interface IMftBackDiffShareQueryExt {

	/**
	 * customExtPoint : 领料差异分摊查询进入的即时库存
	 * 
	 * @param qFilters
	 * @return
	 */
	DataSet queryImReport(List<QFilter> qFilters, IDataModel dataModel);

}
