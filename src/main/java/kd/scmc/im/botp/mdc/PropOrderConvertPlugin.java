/*
 * Adds a row filter to the source-bill lookup in a conversion: when the conversion option carries
 * a non-empty "productiondomain" variable, only source rows whose materialtype matches that value
 * are linked.
 */
package kd.scmc.im.botp.mdc;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

public class PropOrderConvertPlugin extends AbstractConvertPlugIn {
    /**
     * @description 在源单关联查询时自动将查询参数添加到查询条件中
     * @param e
     *            构建扩展查询条件事件参数
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 获取转换单插件外部参数
        String productiondomain = this.getOption().getVariableValue("productiondomain");
        if (productiondomain != null && !productiondomain.isEmpty() && !"".equals(productiondomain)) {
            // The variable's text is used as the value of the "in" filter, compared against
            // materialtype.
            QFilter numberQFilter = new QFilter("materialtype", "in", productiondomain);
            e.getCustQFilters().add(numberQFilter);
        }
        // The filter is added before the base handler runs, so the base handler sees the custom
        // filter list with it included.
        super.beforeBuildRowCondition(e);
    }
}
