// Stand-in of the host platform's API (not the real platform): a join being built; finish() runs it.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
