package garmetix.requestserver;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import garmetix.communication.RootServerCommunication;
import garmetix.da.IDAManager;
import garmetix.requestserver.scheduling.SchedulingExecution;
import garmetix.transfer.client.ClientFileServer;
import garmetix.transfer.fileserver.FileServer;

/**
 * <p>Fabryka odpowiedzialna za dostarczanie implementacji komunikacji z serwerem
 * root, menagera bazy danych oraz skonfigurowaniem schedulera.</p>
 *
 */
 class Factory {
	/** RMI */
	public static final String RMI_COMMUNICATION  = "rmi";
	/** HTTP */
	public static final String HTTP_COMMUNICATION = "http";
    /**
     * <p>Uruchamia komunikację z aplikacjami serwera</p>
     */
	public static void beginServerCommunication() throws Exception {
		// The context is created only for the beans it starts. No reference to it is kept and it
		// is never closed.
		new ClassPathXmlApplicationContext("beans/communication/server/rmi.xml");
	}
	/**
     * <p>Uruchamia komunikację z alikacjami serwera root.</p>
     * @param protocol informacja o tym jaki protokół ma zostać uzyty do komuniakcji.
     * @return komunikacja z serwerem root.
     */
    public static RootServerCommunication initCommunicationToRootServer(String protocol) throws Exception {
        // Matching is case-sensitive. An unknown protocol yields null, and a null argument throws
        // NullPointerException.
        String location = null;
        if(protocol.equals(RMI_COMMUNICATION))
            location = "beans/communication/client/rmi.xml";
        else if(protocol.equals(HTTP_COMMUNICATION))
            location = "beans/communication/client/http.xml";
        // Every call builds a fresh application context, so each caller gets its own proxy
        // instance.
        if(location != null)
            return (RootServerCommunication) new ClassPathXmlApplicationContext(location).getBean("proxyServiceRootServer");
        else
            return null;
    }
    /**
     * <p>Podaje obiekt komunikujacy sie z bazą danych.</p>
     * @return
     * 		obiekt komunikujacy sie z bazą danych.
     */
	public static IDAManager getInstanceDAManager() {
		// Each call builds a new context and so a new "da" bean. A caller that needs one shared
		// manager must keep the result.
		return (IDAManager) new ClassPathXmlApplicationContext("beans/da/da.xml").getBean("da");
	}
	/**
	 * Pobiera EMWAScheduler.
	 */
	static SchedulingExecution createSchedulingExecution() throws Exception {
		return (SchedulingExecution) new ClassPathXmlApplicationContext("beans/scheduler/EMWAScheduler.xml").getBean("scheduler");
	}
	
	/**
	 * <p>Pobiera element do transferowania plików pomiędzy klientem a serwerem.</p>
	 * @param transfer
	 * 			protokół transferu plików
	 * @return
	 * 			element transferu
	 * @exception Exception
	 * 			wyjątek zawierający informacje o błędzie incjalizacji
	 */
	static ClientFileServer createClientFileServer(String transfer) throws Exception {
		
		// A null or unrecognised protocol throws instead of returning null, unlike
		// initCommunicationToRootServer.
		if(transfer != null)
		{
			String location = null;
			if(transfer.toLowerCase().equals("ftp"))
				location = "beans/transfer/client/ftp.xml";
			else if(transfer.toLowerCase().equals("ftps"))
				location = "beans/transfer/client/ftps.xml";
			
			// The XML file is chosen case-insensitively, but the bean is looked up by the argument
			// exactly as given. The XML must therefore define a bean with that spelling.
			if(location != null)
				return (ClientFileServer) new ClassPathXmlApplicationContext(location).getBean(transfer);
		}
		throw new Exception("The transfer protocol is incorrect");
	}
	/**
	 * <p>Pobiera element obsługujący pliki wchodzące do i wychodzące z magazynów.</p>
	 * @param transfer
	 * 			protokół transferu plików
	 * @return 
	 * 			element obsługujący pliki
	 * @throws Exception
	 * 			wyjątek zawierający informacje o błędzie incjalizacji
	 */
	static FileServer createFileServer(String transfer) throws Exception {
		if(transfer != null)
		{
			String location = null;
			// Only this method accepts "socket"; createClientFileServer knows just ftp and ftps.
			if(transfer.toLowerCase().equals("socket"))
				location = "beans/transfer/fileserver/socket.xml";
			else if(transfer.toLowerCase().equals("ftp"))
				location = "beans/transfer/fileserver/ftp.xml";
			else if(transfer.toLowerCase().equals("ftps"))
				location = "beans/transfer/fileserver/ftps.xml";
			
			if(location != null)
				return (FileServer) new ClassPathXmlApplicationContext(location).getBean(transfer);
		}
		throw new Exception("The transfer protocol is incorrect");
	}
}
