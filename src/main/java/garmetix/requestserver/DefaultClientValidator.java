/*
 * Accepts every client: validate returns true for any ClientInfo.
 */
package garmetix.requestserver;

import garmetix.ClientInfo;
import garmetix.dev.IClientValidator;

public class DefaultClientValidator implements IClientValidator {

    private static final long serialVersionUID = 423195615089973673L;

    public boolean validate(ClientInfo clientInfo) {
        return true;
    }
}
