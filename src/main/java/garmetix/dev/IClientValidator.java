package garmetix.dev;

import java.io.Serializable;

import garmetix.ClientInfo;

/**
 * Decides whether a client may process a unit; a data manager may put one in a unit's data.
 */
public interface IClientValidator extends Serializable {

	boolean validate(ClientInfo clientInfo);
}
