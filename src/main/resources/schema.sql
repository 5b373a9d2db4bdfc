-- The tables that the project's own SQL reads and writes (the columns it uses). The
-- host's database stand-in runs this file whenever it starts or is reset.
create table t_pom_mftorderentry (fid bigint, fentryid bigint, funit bigint, fbaseunit bigint);
create table t_pom_mftorderentry_e (fentryid bigint);
create table t_prop_mftorderentry (fid bigint, fentryid bigint, funit bigint, fbaseunit bigint);
create table t_prop_mftorderentry_e (fentryid bigint);
create table t_pom_mroorderentry (fid bigint, fentryid bigint, funit bigint, fbaseunit bigint);
create table t_om_mftorderentry (fid bigint, fentryid bigint, funit bigint, fbaseunit bigint);
create table t_im_productinbill_tc (fttableid bigint, fstableid bigint, ftbillid bigint, fsbillid bigint);
create table t_botp_billtracker (fttableid bigint, fstableid bigint, ftbillid bigint, fsbillid bigint);
create table t_bd_warehouseentry (fid bigint, fentryid bigint, flocationid bigint);
create table t_bd_measureunit (fid bigint, fprecision int, fprecisiontype varchar(10));
create table t_bas_billparameter (fformid varchar(64), fdata clob);
create table t_im_invschemes (fid bigint, fnumber varchar(50));
create table t_im_invschemes_l (fid bigint, flocaleid varchar(10), fname varchar(80));
create table t_im_outinvstatusentry (fentryid bigint, fid bigint, fseq int, foutinvstatusid bigint, fisdefault varchar(1), foutinvstatusispreset varchar(1));
create table t_im_invstatusentry (fentryid bigint, fid bigint, fseq int, finvstatusid bigint, fisdefault varchar(1), finvstatusispreset varchar(1));
create table t_im_invdbparam (fid bigint, forgid bigint, fkey varchar(50), fvalue varchar(50));
create table t_im_mdc_difsharedetail (fid bigint primary key, fdiffshareid bigint);
create table t_im_mdc_shdifsharedetail (fid bigint, fentryid bigint, fseq int, finventryid bigint, fmaterialid bigint, fstockid bigint, fstockentryid bigint, forderentryid bigint, fwarehouseid bigint, flocationid bigint, flotnumber varchar(50), fsharenum decimal(23,10), factsharenum decimal(23,10), fsharestatus varchar(1), fassignstauts varchar(1), fassignnum decimal(23,10), fassignremark varchar(255), fassignremark_tag varchar(2000));
