package app.bluetooth;

import androidx.activity.result.c_2;
import androidx.activity.result.d_2;

import contract.DefaultResultContract;
import contract.ResultContract;

/**
 * Registers a contract and forwards its results to a listener
 */
public class ResultLauncher
{
    public interface ResultListener
    {
        void onResult(Object result);
    }

    /**
     * Not final because launch may replace it.
     */
    private ResultListener listener;
    private final d_2 launcher;



    private ResultLauncher(c_2 registry, ResultContract contract, ResultListener listenerIn)
    {
        this.listener = listenerIn;

        // Registration happens once, in the constructor. Results go through dispatchResult, so the
        // listener current when a result arrives is used, not the one given here.
        launcher = registry
                .E(contract, result -> dispatchResult(result));
    }

    private void dispatchResult(Object data)
    {
        // Results arriving while no listener is set are dropped.
        if (listener != null)
        {
            listener.onResult(data);
        }
    }

    /**
     * Create a new ResultLauncher with the specified registry
     * The new ResultLauncher will use the default contract.
     * @param registry
     * @return new ResultLauncher
     */
    public static ResultLauncher create(c_2 registry)
    {
        return create(registry,new DefaultResultContract());
    }

    /**
     * Create a new ResultLauncher with the specified registry and contract
     * @param registry
     * @param contract
     * @return new ResultLauncher
     */
    public static ResultLauncher create(c_2 registry, ResultContract contract)
    {
        return create(registry,contract,null);
    }

    /**
     * Create a new ResultLauncher with the specified registry, contract, and listener
     * @param registry
     * @param contract
     * @param listener
     * @return  a new ResultLauncher
     */
    public static ResultLauncher create(c_2 registry, ResultContract contract, ResultListener listener)
    {
        return new ResultLauncher(registry, contract,listener);
    }

    /**
     * Launch the request.  If a listener is provided, it replaces any existing listener.
     *
     * @param input the request input
     * @param listener can be null, in which case use any listener currently in use
     */
    public void launch(Object input, ResultListener listener)
    {
        // A null argument keeps the current listener, which may itself be null.
        if (listener != null)
        {
            this.listener = listener;
        }
        launcher.a(input);
    }

}
