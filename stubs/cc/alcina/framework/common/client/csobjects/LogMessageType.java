// Stand-in for cc.alcina.framework.common.client.csobjects.LogMessageType (Alcina framework, not
// served by any registry): the kind of an offline log message. The build uses the type only, so
// it names no kinds.
package cc.alcina.framework.common.client.csobjects;

public enum LogMessageType {
}
