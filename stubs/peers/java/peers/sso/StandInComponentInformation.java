// Stand-in for an SSO component's information service (action com.amazon.dcp.sso.action.SSO_INFORMATION):
// answers getComponentVersion with the version of the component the run gives.
package peers.sso;

import com.amazon.dcp.sso.ISSOComponentInformationProvider;

public class StandInComponentInformation extends ISSOComponentInformationProvider.Stub {
    private final String mVersion;

    public StandInComponentInformation(String version) {
        mVersion = version;
    }

    @Override
    public String getComponentVersion() {
        return mVersion;
    }
}
