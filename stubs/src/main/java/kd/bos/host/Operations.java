// Part of the host platform's stand-in (not the real platform): runs an operation on bills with
// the plug-ins and validators bound to the entity and operation key in the bindings file
// ("operations" and "validators": {entity: {opKey: [classes]}}), in the host's order; a custom
// operation key listed in "operationTypes" has the host effect of that type.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Runs an operation on bills in the platform's event order. Operation parameters from the bindings
 * fill any options not already set. The bound plug-ins get onPreparePropertys and onAddValidators.
 * Bound validators then drop bills that have non-warning errors. The plug-ins' before, begin, end
 * and after transaction events surround the host effect (a status change, save or delete), and
 * write-back follows. A RuntimeException restores a snapshot of the in-memory store and becomes a
 * failed result, where the platform would roll back a database transaction. If some bills dropped
 * out, the result is marked failed, but the remaining bills are still processed and saved.
 */
public final class Operations {
    private Operations() {
    }

    /** Loads the bills by id and runs the operation on them. */
    public static OperationResult run(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().load(entity, pk);
            if (o != null) {
                bills.add(o);
            }
        }
        return run(opKey, entity, bills.toArray(new DynamicObject[0]), option);
    }

    /** A validator, plug-in event or write-back that throws fails the operation and rolls it back. */
    public static OperationResult run(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        Object snapshot = Store.get().snapshot();
        try {
            return run(opKey, entity, bills, option, result);
        } catch (RuntimeException e) {
            Store.get().restore(snapshot);
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            OperateErrorInfo info = new OperateErrorInfo(opKey, ErrorLevel.Error, null);
            info.setMessage(result.getMessage());
            result.addErrorInfo(info);
            return result;
        }
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] bills, OperateOption option,
            OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        // the operation's parameters set in its metadata: "operationOptions": {"entity.opKey": {name: value}}
        com.alibaba.fastjson.JSONObject params = Bindings.section("operationOptions").getJSONObject(entity + "." + opKey);
        for (String k : params == null ? java.util.Collections.<String>emptySet() : params.keySet()) {
            if (!opt.containsVariable(k)) {
                opt.setVariableValue(k, params.getString(k));
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object cls : Bindings.list("operations", entity + "." + opKey)) {
            AbstractOperationServicePlugIn p = Bindings.create((String) cls);
            p.setContext(entity, opt, result);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validatorArgs);
        }
        for (Object cls : Bindings.list("validators", entity + "." + opKey)) {
            validatorArgs.addValidator(Bindings.create((String) cls));
        }
        List<DynamicObject> valid = validate(opKey, entity, bills, opt, result, validatorArgs.getValidators());
        if (valid.isEmpty()) {
            result.setSuccess(false);
            // as the host's result of a refused operation: a summary, the validators' messages apart
            result.setMessage("");
            return result;
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        List<ExtendedDataEntity> ext = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            ext.add(new ExtendedDataEntity(data[i]));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data, ext);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        // only the bills left in the valid list go on (a plug-in may have taken some out)
        data = ext.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data, ext);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        effect(opKey, entity, data);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data, ext);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(end);
        }
        for (DynamicObject bill : data) {
            result.addSuccessPkId(bill.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, data, ext);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        WriteBack.afterOperation(entity, opKey, data);
        if (data.length < bills.length) {
            result.setSuccess(false);
        }
        return result;
    }

    /** Runs the validators; bills with an error drop out. */
    private static List<DynamicObject> validate(String opKey, String entity, DynamicObject[] bills,
            OperateOption opt, OperationResult result, List<AbstractValidator> validators) {
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject b : bills) {
            valid.add(b);
        }
        for (AbstractValidator v : validators) {
            if (valid.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] ext = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(valid.get(i));
            }
            int before = result.getValidateResult().getAllErrorInfo().size();
            v.setContext(entity, opKey, opt, ext, result.getValidateResult());
            v.validate();
            List<IOperateInfo> infos = result.getValidateResult().getAllErrorInfo();
            Set<String> failed = new HashSet<>();
            for (IOperateInfo i : infos.subList(before, infos.size())) {
                if (i.getErrorLevel() != ErrorLevel.Warning) {
                    failed.add(Values.str(i.getPkValue()));
                }
            }
            valid.removeIf(b -> failed.contains(Values.str(b.getPkValue())));
        }
        return valid;
    }

    /** The host's own effect of an operation key. */
    private static void effect(String opKey, String entity, DynamicObject[] data) {
        String status = null;
        // a custom operation key of a save-type operation ("operationTypes": {"entity.opKey": "save"})
        String type = Bindings.section("operationTypes").getString(entity + "." + opKey);
        switch (type != null ? type : opKey) {
            case "save":
                for (DynamicObject b : data) {
                    if ("".equals(b.getString("billstatus"))) {
                        b.set("billstatus", "A");
                    }
                    if ("".equals(b.getString("billno"))) {
                        // a bill saved without a number gets one from its code rule
                        b.set("billno", kd.bos.servicehelper.CodeRuleServiceHelper.getNumber(entity, b, null));
                    }
                }
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "chargeagainst": // the bill red-flushed is marked charged off
                for (DynamicObject b : data) {
                    b.set("ischargeoffed", true);
                }
                break;
            case "delete":
                for (DynamicObject b : data) {
                    Store.get().delete(entity, b.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject b : data) {
            if (status != null) {
                b.set("billstatus", status);
            }
            Store.get().save(b);
        }
    }
}
