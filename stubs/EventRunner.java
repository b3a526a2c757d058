// Stand-in for the runtime that loads this extension: it creates CRunemail, hands it its property
// data (the one optional argument: 1 threaded, 0 or none not), then carries out the events read
// from standard input, one a line:
//   action N p1 p2 ...      condition N p1 ...      expression N p1 ...      sleep MS
// A parameter in double quotes may hold spaces or be empty. Blank lines and lines starting with #
// are skipped.
import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventRunner
{
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/** Creates the object as the runtime does, with its property: 1 threaded, 0 not. */
	public static CRunemail create(int threaded)
	{
		CRunemail email = new CRunemail();
		email.ho = new CExtension();
		email.rh = new CRun();
		byte[] properties = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(threaded).array();
		email.createRunObject(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		return email;
	}

	public static void main(String[] args) throws Exception
	{
		CRunemail email = create(args.length > 0 ? Integer.parseInt(args[0]) : 0);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			if(line.isBlank() || line.trim().startsWith("#"))
			{
				continue;
			}
			ArrayList<String> words = new ArrayList<>();
			Matcher m = WORD.matcher(line);
			while(m.find())
			{
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			int num = Integer.parseInt(words.get(1));
			String[] params = words.subList(2, words.size()).toArray(new String[0]);
			switch(words.get(0))
			{
			case "action":
				email.action(num, new CActExtension(params));
				break;
			case "condition":
				System.out.println(email.condition(num, new CCndExtension(params)));
				break;
			case "expression":
				email.ho.expParams.clear();
				for(String p : params)
				{
					email.ho.expParams.add(p.matches("-?\\d+") ? new CValue(Integer.parseInt(p)) : new CValue(p));
				}
				System.out.println(email.expression(num).getString());
				break;
			case "sleep":
				Thread.sleep(num);
				break;
			}
		}
		email.destroyRunObject(false);
		System.exit(0);
	}
}
