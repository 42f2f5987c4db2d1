package com.telnedex.bal.base.external;

/**
 * App Layer Base Library
 */
public interface TelnedexAppLayerBase {
    /** Config Update Interface
     *  @return ConfigUpdateMgmt
     */
    ConfigUpdateMgmt getConfigUpdateMgmt();

    /** Base Services Interface
     *  @return BaseServicesMgmt
     */
    BaseServicesMgmt getBaseServicesMgmt();
    
}
