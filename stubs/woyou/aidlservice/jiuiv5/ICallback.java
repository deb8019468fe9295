// Stand-in for the Sunmi printer service's AIDL callback type (not served by any registry).
package woyou.aidlservice.jiuiv5;

public interface ICallback {
}
