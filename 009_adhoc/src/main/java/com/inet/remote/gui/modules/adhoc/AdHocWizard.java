package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

/**
 * The ad-hoc report wizard of a session. Its context links it with the ad-hoc engine that builds and renders its
 * report.
 */
public class AdHocWizard
{
    private final Context context;

    /**
     * Creates the wizard.
     *
     * @param reqHandler the engine that answers the requests of the wizard
     * @param reqFactory creates the requests with which a viewer gets the report
     */
    public AdHocWizard( IRequestHandler reqHandler, IRequestFactory reqFactory )
    {
        this.context = new Context( reqHandler, reqFactory );
    }

    /**
     * Returns the link with the ad-hoc engine.
     *
     * @return the context
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * The link of a wizard with the ad-hoc engine.
     */
    public static class Context
    {
        private final IRequestHandler reqHandler;

        private final IRequestFactory reqFactory;

        private Context( IRequestHandler reqHandler, IRequestFactory reqFactory )
        {
            this.reqHandler = reqHandler;
            this.reqFactory = reqFactory;
        }

        /**
         * Returns the engine that answers the requests of the wizard.
         *
         * @return the request handler
         */
        public IRequestHandler getReqHandler()
        {
            return reqHandler;
        }

        /**
         * Returns the factory of the requests with which a viewer gets the report.
         *
         * @return the request factory
         */
        public IRequestFactory getReqFactory()
        {
            return reqFactory;
        }
    }
}
