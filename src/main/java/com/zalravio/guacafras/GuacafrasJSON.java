package com.zalravio.guacafras;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GuacafrasJSON
{
	/**
	* Attempts to load a JSON configuration object from a given input stream
	* into the given class T object using a "best efforts" approach.
	*
	* @param	jsonStream
	*			The input stream to attempt loading from.
	* @param	classOfT
	*			The type of the JSON object to load.
	*
	* @return	A new object on successfully reading from the stream.
	*/
	public static <T> T load(InputStream jsonStream, Class<T> classOfT)
						throws JsonSyntaxException, IOException
	{
		String json = stringFromStream(new InputStreamReader(jsonStream));
		Gson gson = new Gson();

		return gson.fromJson(json, classOfT);
	}


	/**
	* Attempts to load a JSON configuration object from a given file
	* into the given class T object using a "best efforts" approach.
	*
	* @param	jsonFile
	*			The file to attempt loading from.
	* @param	classOfT
	*			The type of the JSON object to load.
	*
	* @return	A new object on successfully reading from the file.
	*/
	public static <T> T load(File jsonFile, Class<T> classOfT)
						throws JsonSyntaxException, IOException
	{
		String json;
		try (FileReader reader = new FileReader(jsonFile)) {
			json = stringFromStream(reader);
		}
		Gson gson = new Gson();

		return gson.fromJson(json, classOfT);
	}


	/**
	* Attempts to load a JSON configuration object from a named file
	* into the given class T object using a "best efforts" approach.
	* The search paths for the configuration files starts with the system
	* property named "guacamole.home", then moves down the chain by checking
	* the environment variable "GUACAMOLE_HOME", then by looking for a
	* a directory called "user.home/.guacamole", then finally resorting to
	* /etc/guacamole.
	*
	* @param	name
	*			The name of the file to load.
	* @param	classOfT
	*			The type of the JSON object to load.
	*
	* @return	A new object on successfully reading from the file.
	*/
	public static <T> T load(String name, Class<T> classOfT)
						throws JsonSyntaxException, IOException
	{
		File jsonfile = new File(System.getProperty("guacamole.home"), name);
		if (!jsonfile.exists()) {
			jsonfile = new File(System.getenv("GUACAMOLE_HOME"), name);
			if (!jsonfile.exists()) {
				jsonfile = new File(new File(System.getProperty("user.home"), ".guacamole"), name);
				if (!jsonfile.exists()) {
					jsonfile = new File("/etc/guacamole", name);
				}
			}
		}

		return load(jsonfile, classOfT);
	}


	/**
	* Reads the entire contents of an input stream into the a string that
	* can be used by other methods to be parsed into the required
	* JSON objects.
	*
	* @param		stream
	*				The input stream to pull the content from.
	*
	* @return		A new string object representing the stream
	*				content.
	*/
	private static String stringFromStream(InputStreamReader stream) throws IOException
	{
		BufferedReader reader = new BufferedReader(stream);
		StringBuilder textBuilder = new StringBuilder();
		int c = 0;

		while ((c = reader.read()) != -1) {
			textBuilder.append((char)c);
		}

		return textBuilder.toString();
	}
}
