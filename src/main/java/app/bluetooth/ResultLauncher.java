package app.bluetooth;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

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
    private final ActivityResultLauncher launcher;



    private ResultLauncher(ActivityResultCaller registry, ActivityResultContract contract, ResultListener listenerIn)
    {
        this.listener = listenerIn;

        // Registration happens once, in the constructor. Results go through dispatchResult, so the
        // listener current when a result arrives is used, not the one given here.
        launcher = registry
                .registerForActivityResult(contract, result -> dispatchResult(result));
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
    public static ResultLauncher create(ActivityResultCaller registry)
    {
        return create(registry,new ActivityResultContracts.StartActivityForResult());
    }

    /**
     * Create a new ResultLauncher with the specified registry and contract
     * @param registry
     * @param contract
     * @return new ResultLauncher
     */
    public static ResultLauncher create(ActivityResultCaller registry, ActivityResultContract contract)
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
    public static ResultLauncher create(ActivityResultCaller registry, ActivityResultContract contract, ResultListener listener)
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
        launcher.launch(input);
    }

}
