// Stand-in of the host platform's API (not the real platform): a conversion (push) plug-in; the
// stand-in's ConvertServiceHelper creates the plug-ins bound to a rule and fires their events.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {
    private OperateOption option = OperateOption.create();

    /** Called by the host before the events: the push's custom parameters as option variables. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Before the source rows are read: plug-ins may add filters on the source rows. */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }
}
