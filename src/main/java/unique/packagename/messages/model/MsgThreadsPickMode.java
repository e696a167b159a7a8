/*
 * Three values naming how message threads are picked; no behaviour here.
 */
package unique.packagename.messages.model;

public enum MsgThreadsPickMode {

    NORMAL,
    SINGLE,
    MULTIPLE;

}
