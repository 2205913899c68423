/*
 * Joins the kernel with the service name given on the command line, prints
 * the service ID that the kernel hands out, and leaves the kernel again.
 * Run it as the README says, with java's single-file launch.
 */
import com.welnomex.kernel.common.JoinAgent;
import com.welnomex.kernel.common.ServiceAttribute;

public class JoinKernel
{
    public static void main(String[] args) throws Exception
    {
        JoinAgent agent = new JoinAgent ();
        String id = agent.join (args[0], new ServiceAttribute ());
        System.out.println ("service ID: " + id);
        agent.leave (id);
    }
}
