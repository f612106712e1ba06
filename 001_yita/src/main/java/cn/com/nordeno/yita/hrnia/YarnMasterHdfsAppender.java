/*
 * Copies standard input, line by line, into a new file on the file system of the path given as the
 * single argument, resolved with an HdfsConfiguration. Before writing, it probes the suffixes .0,
 * .1, .2 and so on and takes the first name that does not exist yet, so an earlier log is not
 * overwritten.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;

@InterfaceAudience.Private
public class YarnMasterHdfsAppender {
	/**
	 * 写入File from std in
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			throw 
				new IllegalStateException(YarnMasterHdfsAppender.class.getName() + 
						": missing command line argument");
		}

		String logPath = 
				args[0];
		BufferedReader 
		stdin = 
				new BufferedReader(
						new InputStreamReader(
								System.in));
		String 
		lineSeparator = 
				System.getProperty("line.separator");
		FileSystem 
		fs = 
				(new Path(logPath)).getFileSystem(
						new HdfsConfiguration());
		// Example: with log.0 and log.1 present, the loop reports both names and the data goes to
		// log.2.
		Path path;
		int 
		i = 
				0;
		// 循环查找尚不存在的日志文件名
		while (
				fs.exists(
						path = 
						new Path(logPath + "." + 
								i))) {
			++i;
			System.out.println(
					YarnMasterHdfsAppender.class.getName() + ": " + path + 
						" already exists");
		}

		System.out.println(
				YarnMasterHdfsAppender.class.getName() + ": copying stdin to " + path);

		String 
		line = 
				stdin.readLine();
		FSDataOutputStream 
		out = 
				fs.create(path);
		while (line != null) {
			// writeChars writes each character as two bytes, high byte first, so the file holds
			// UTF-16BE text rather than platform-encoded bytes.
			out.writeChars(line);
			out.writeChars(lineSeparator);
			line = stdin.readLine();
		}
		out.close();
	}
}
