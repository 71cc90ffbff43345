/*
 * Starts the platform data service once and runs a short demonstration on Person. start walks
 * every file-system class-path root, hands each file path to DASScanner.eachScan, then calls
 * postScan. main runs all its calls in one transaction of the default factory's current session
 * and commits at the end.
 */
package example.person;

import com.gallarel.app.api.Page;
import com.gallarel.dasservice.DASAgent;
import com.gallarel.dasservice.DASScanner;
import com.gallarel.dasservice.DASService;
import com.gallarel.dasservice.DASSessionFactoryRegister;
import com.gallarel.web.engine.foundation.config.model.AppProperty;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.hibernate.Transaction;

/**
 * The platform service as the platform starts it: every .dasconf file on the class path goes to
 * DASScanner, then postScan; each call then runs in a transaction of the default factory's
 * current session.
 */
public class PersonExample {

	/**
	 * Set only after postScan returns, so a start that throws can be tried again.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		DASScanner scanner = new DASScanner();
		Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("");
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			// Only file URLs are walked; other roots, such as jars, are skipped.
			if ("file".equals(root.getProtocol()))
				scan(new File(root.toURI()), scanner);
		}
		scanner.postScan();
		started = true;
	}

	private static void scan(File file, DASScanner scanner) {
		// listFiles gives null for a path that is not a directory, which marks that path as a file
		// to scan.
		File[] children = file.listFiles();
		if (children == null)
			scanner.eachScan(file.getPath());
		else
			for (File child : children)
				scan(child, scanner);
	}

	public static void main(String[] args) throws Exception {
		start();
		DASService das = DASAgent.getDASService();
		String dataSource = AppProperty.getInstance().getBasicProperty().getRunTimeJndi();
		Transaction tx = DASSessionFactoryRegister.getDefaultSessionFactory().getCurrentSession().beginTransaction();
		// Clearing earlier rows keeps the output the same on every run.
		das.executeDelete("delete from example.person.Person", null);
		Person ada = new Person("Ada", 36);
		das.save(ada);
		das.save(new Person("Grace", 45));
		das.save(new Person("Linus", 12));
		System.out.println("loaded:  " + das.load(ada.getId(), "example.person.Person"));
		// Age 18 or more, by name, gives Ada (36) and Grace (45).
		System.out.println("adults:  " + das.executeQuery("from example.person.Person o where o.age >= ? order by o.name",
				new Object[] { 18 }));
		// By name, offset 0 and two rows gives Ada and Grace, of a total of 3.
		Page page = das.executeQueryPage("from example.person.Person o order by o.name", null, 0, 2);
		System.out.println("page:    " + page.getList() + " of " + page.getTotal());
		List<Object[]> rows = das.querySQLList("select name, age from example_person order by age", null, dataSource);
		for (Object[] row : rows)
			System.out.println("sql row: " + row[0] + ", " + row[1]);
		tx.commit();
	}
}
