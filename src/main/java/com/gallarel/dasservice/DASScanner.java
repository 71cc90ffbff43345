package com.gallarel.dasservice;

import com.gallarel.web.engine.core.scanner.ClassPathScannerHelper;
import com.gallarel.web.engine.core.scanner.ScanListener;

/**
 * Reacts to a class-path scan. Each ".dasconf" path found is registered with the agent's service,
 * and postScan then instantiates that service once the scan ends, so every file is added before
 * the mappings are built.
 */
public class DASScanner implements ScanListener{

	public void eachScan(String path) {
		if(path.endsWith(".dasconf")){ 
			DASService dass = DASAgent.getDASService();
			if(dass == null)
				dass = new PlatformDASServiceProxy();
			path = ClassPathScannerHelper.toClassPathNameByLastIndex(path,3);
			dass.addConfigureFile(path);
		} 
		
	}

	public void postScan() {
		DASService service = DASAgent.getDASService();
		if(service!=null)
			service.instantiate();
	}
	
}
