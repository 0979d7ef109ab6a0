/*
 * Represents a logged-in user, as a nick and the host it came from, stored under an info snapshot
 * through insertUserLogin.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class UserLogin implements Serializable
{

	private static final long serialVersionUID = -8979274992708732655L;
	private String nick;
	private String host;

	public UserLogin(String nick, String host)
	{
		super();
		this.nick = nick;
		this.host = host;
	}

	public void insertToDataBase(int infoID, Connection connection) throws Throwable {
		CallableStatement cs = connection.prepareCall("{call insertUserLogin(?, ?, ?)}");
		try {
			cs.setString(1, this.nick);
			cs.setString(2, this.host);
			// The owning info ID is bound last, after the two strings.
			cs.setInt(3, infoID);

			cs.execute();
		}
		finally {
			cs.close();
		}

	}

	@Override
	public boolean equals(Object object)
	{
		// The argument is cast directly, so a non-UserLogin throws ClassCastException. Entries are
		// equal only when both nick and host match.
		UserLogin user = (UserLogin) object;

		return (user.nick.equals(this.nick) && user.host.equals(this.host));
	}



}
