// Stand-in of the host platform's API (not the real platform): the arguments of a write-back
// plug-in event that the stand-in's write-back does not raise; the project's plug-ins only pass
// it on to the base event.
package kd.bos.entity.botp.plugin.args;

public class FinishWriteBackEventArgs {
}
