package ice.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 提供获得数据流和公共互斥锁的接口。
*/
public
interface DataStorage {




	/**
	 * 获得对应于链接 key 的数据输入流。
	 */
	InputStream getInput (String key) throws IOException;


	/**
	 * 获得对应于链接 key 的数据输出流。
	 */
	OutputStream getOutput (String key) throws IOException;


	/**
	 * DataStorage 使用的对应于链接 key 的公共互斥锁。
	 */
	Object getDataLock (String key);

}
