// Stand-in of the host platform's API (not the real platform): a service the host runs when it
// upgrades an application, before the upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String routeKey, String sqlFileName);
}
