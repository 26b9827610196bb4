// Stand-in for the core SDK's PhoneCallRequest: a number to call, with where the call comes from.
package cn.mucang.android.core.callphone;

public class PhoneCallRequest {

    final String phone;
    final String source;
    final String label;

    public PhoneCallRequest(String phone, String source, String label) {
        this.phone = phone;
        this.source = source;
        this.label = label;
    }
}
