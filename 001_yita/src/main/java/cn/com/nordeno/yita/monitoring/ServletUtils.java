/*
 * Web page helpers: one fills a view model from session values, one sends a text command to a host
 * and port through the nc program, and one splits a form-encoded body into a map.
 */
package cn.com.nordeno.yita.monitoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.Session;

public class ServletUtils {

	/**
	 * If the request, response or map is null, the map is passed on unchanged. Otherwise the code
	 * uses only an existing session: it copies authName and authRole even when null, and moves
	 * flashMsg out of the session so the message shows on one render only.
	 */
	public static ModelAndView renderView(Request req, Response resp, Map<String, Object> dataMap, String view) {
		if (req == null || resp == null || dataMap == null) {
			return new ModelAndView(dataMap, view);
		}
		// Passing false means no session is created for a visitor who has none.
		Session session = req.session(false);
		if (session != null) {
			if (session.attribute("flashMsg") != null) {
				dataMap.put("flashMsg", session.attribute("flashMsg"));
				session.attribute("flashMsg", null);
			}
			dataMap.put("authName", session.attribute("authName"));
			dataMap.put("authRole", session.attribute("authRole"));
		}
		return new ModelAndView(dataMap, view);
	}

	/**
	 * Sends the command to the given host and port with nc and returns its output, lines joined by "<br/>"
	 */
	public static String executeCmd(String cmd, String zkServer, String zkPort) throws IOException, InterruptedException {
		// arguments are passed directly, without a shell, and the command is written to nc's input
		String[] exeCmd = {"nc", zkServer, zkPort};
		Process p = Runtime.getRuntime().exec(exeCmd);
		// Closing the process input after writing ends nc's input before its output is read.
		try (OutputStream in = p.getOutputStream()) {
			in.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line = reader.readLine();

			while (line != null) {
				stringBuilder.append(line).append("<br/>");
				line = reader.readLine();
			}
		}
		p.waitFor();
		p.getErrorStream().close();

		return stringBuilder.toString();
	}


	/**
	 * Values are not decoded, and the -1 limit keeps empty values, so "a=1&a=2&b=" gives a=1,2 and
	 * b mapped to the empty string; a repeated key joins its values with commas in order. Every
	 * pair needs an '=', or keyValue[1] throws ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> parsePostOptions(String optionStr) {
		String[] optionsStrArr = optionStr.split("&");
		Map<String, String> options = new HashMap<String, String>();

		for (int i = 0; i < optionsStrArr.length; i++) {
			String[] keyValue = optionsStrArr[i].split("=", -1);
			String decodedKey = keyValue[0];
			String preValue = options.get(decodedKey);
			if (preValue == null) {
				options.put(decodedKey, keyValue[1]);
			} else {
				options.put(decodedKey, preValue +
						"," + keyValue[1]);

			}
		}

		return options;
	}

}
