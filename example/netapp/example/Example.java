/*
 * Connects to a storage system with NaServer, prints its version, creates two volumes with
 * volume-create calls, then prints each volume's name and total size from the volume-list-info
 * reply. Arguments are host, port, login and password, in that order.
 */
package netapp.example;

import java.util.Iterator;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Uses NaServer against a storage system: prints its version, creates two
 * volumes and lists them. Arguments: host port login password
 */
public class Example {

    public static void main(String[] args) throws Exception {
        NaServer server = new NaServer(args[0], 1, 3);
        server.setPort(Integer.parseInt(args[1]));
        server.setAdminUser(args[2], args[3]);

        NaElement out = server.invokeElem(new NaElement("system-get-version"));
        System.out.println("Version: " + out.getChildContent("version"));

        // For i = 1 and 2, this sends vol1 with size 1g, then vol2 with size 2g.
        for (int i = 1; i <= 2; i++) {
            NaElement create = new NaElement("volume-create");
            create.addNewChild("volume", "vol" + i);
            create.addNewChild("size", i + "g");
            server.invokeElem(create);
        }

        out = server.invokeElem(new NaElement("volume-list-info"));
        // getChildByName returns null when the reply has no volumes child.
        Iterator it = out.getChildByName("volumes").getChildren().iterator();
        while (it.hasNext()) {
            NaElement volume = (NaElement) it.next();
            System.out.println("Volume " + volume.getChildContent("name")
                    + ": " + volume.getChildContent("size-total"));
        }
    }
}
