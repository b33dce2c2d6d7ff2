/*
 * Acts as a Java instrumentation agent that can load at JVM start or attach to a running JVM, and
 * also works as a launcher that performs that attach. Both load paths go through premain. The
 * first enabled load registers one retransform-capable transformer, and later loads only reload
 * its configuration. The hot-profile methods depend on the stored Instrumentation and transformer:
 * they edit the ClassMethodManager sets, then retransform the class so it is rewritten under the
 * new settings.
 */
package io.zennenex.crux;

import com.sun.tools.attach.VirtualMachine;

import java.lang.instrument.Instrumentation;

public class ProfileAgent {

  private static Instrumentation __inst;
  private static CruxClassFileTransformer __transformer;

  /**
   * Re-read from the system property on every premain call, so a later load with the property
   * false turns off the hot-profile methods.
   */
  private static volatile boolean agentEnabled = false;
  private static volatile boolean loaded = false;

  public static String AGENT_KEY = "crux.profile.agent.enabled";

  public static void main(String[] args) throws Throwable {
    if (args.length >= 2) {
      String pid = args[0];
      String agentPath = args[1];

      VirtualMachine vm = VirtualMachine.attach(pid);
      try {
        if (args.length >= 3) {
          String agentOps = args[2];
          vm.loadAgent(agentPath, agentOps);
        } else {
          vm.loadAgent(agentPath);
        }
      } finally {
        // Detaching in finally releases the attach connection even when loadAgent throws.
        vm.detach();
      }
    } else {
      System.out.println("ProfileAgent [PID] [AGENT_PATH_ACCESSIBLE_BY_REMOTE_JVM]");
      System.exit(-1);
    }
  }


  public synchronized static void premain(String agentOps, Instrumentation inst) {
    // Defaults to true when the property is absent; any value other than a case-insensitive "true"
    // disables the agent.
    agentEnabled = Boolean.parseBoolean(System.getProperty(AGENT_KEY, "true"));

    if (agentEnabled) {
      if (!loaded) {
        loaded = true;
        __inst = inst;
        System.out.println("Launching Crux profile agent, arg: " + agentOps);
        __transformer = new CruxClassFileTransformer(CruxClassFileTransformer.extractConfs(agentOps));
        // The true flag makes the transformer eligible for retransformClasses, which the
        // hot-profile methods rely on.
        inst.addTransformer(__transformer, true);
      } else {
        System.out.println("Re-launching Crux profile agent, arg: " + agentOps
                + ", only reload the configuration file.");
        __transformer.reload(CruxClassFileTransformer.extractConfs(agentOps));
      }
    } else {
      System.out.println("Crux profile agent is not enabled.");
    }
  }

  public static void fakeAgentReload(String agentOps) {
    // reload config
    System.out.println("Internal reload agent again, arg: " + agentOps
            + ", only reload the configuration file.");
    // Needs an earlier enabled premain to have created the transformer; otherwise __transformer is
    // still null here.
    __transformer.reload(CruxClassFileTransformer.extractConfs(agentOps));

    try {
      ProfileAgentUtils.processAfterAgentDynamicLoad();
    } catch (Throwable t) {
      System.out.println("Exception happen during processAfterAgentDynamicLoad");
      t.printStackTrace();
    }
  }

  public static void agentmain(String agentArgs, Instrumentation inst) {
    System.out.println("Dynamic load agent...");
    premain(agentArgs, inst);

    try {
      ProfileAgentUtils.processAfterAgentDynamicLoad();
    } catch (Throwable t) {
      System.out.println("Exception happen during processAfterAgentDynamicLoad");
      t.printStackTrace();
    }
  }

  public static boolean isAgentEnabled() {
    return agentEnabled;
  }

  public static void hotProfileMethod(String clsName, String methodName, boolean enabled) throws Throwable {
    if (agentEnabled) {
      if (enabled) {
        ClassMethodManager.addNormalProfileMethod(new MethodDesc(clsName, methodName));
      } else {
        ClassMethodManager.removeNormalProfileMethod(new MethodDesc(clsName, methodName));
      }
      // Retransforming after the registry change lets the transformer see the updated method set;
      // Class.forName resolves the name through ProfileAgent's own class loader.
      try {
        Class<?> cls = Class.forName(clsName);
        __inst.retransformClasses(cls);
      } catch (Throwable t) {
        throw t;
      }
    }
  }

  public static void hotProfileClass(String clsName, String abbrevName,
                                     boolean enabled) throws Throwable {
    if (agentEnabled) {
      if (enabled) {
        ClassMethodManager.addInspectClass(clsName, abbrevName);
      } else {
        ClassMethodManager.removeInspectClass(clsName);
      }

      try {
        Class<?> cls = Class.forName(clsName);
        __inst.retransformClasses(cls);
      } catch (Throwable t) {
        throw t;
      }
    }
  }

  public static void reloadClass(Class<?>... classes) throws Throwable {
    // When the agent is disabled this silently does nothing, as in the hot-profile methods.
    if (agentEnabled) {
      try {
        __inst.retransformClasses(classes);
      } catch (Throwable t) {
        throw t;
      }
    }
  }
}
