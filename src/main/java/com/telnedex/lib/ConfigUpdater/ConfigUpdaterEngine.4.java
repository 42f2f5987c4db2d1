package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ConfigException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidNetworkAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidNetworkListAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.UpdateException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.XmlTokenizerException;
import com.telnedex.pal.util.Misc;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigUpdaterEngine
{
	private final ConfigUpdater mConfigUpdater;
	private final TraceLogger mLogger = TraceLogger.instance();
	private final BWCommonEngine mEngInstance = BWCommonEngine.instance();
	XmlTokenizer mXmlTokenizer = null;


	/**
	 * Applies one NetworkLists element: Add, Remove and RemoveAll blocks that hold NetworkList and
	 * Network tags. A self-closing NetworkLists tag does nothing. Lists named by self-closing
	 * Remove tags are queued and dropped after the element ends, unless an Add with the same id
	 * replaces them first.
	 */
	void processNetworkListsTag(XmlToken inputToken) throws ConfigException,InterruptedException
	{
		NetworkList list = null;
		Network network = null;
		int netListId = -1;
		int networkId = -1;
		int proto = -1;
		int version = -1;
		int profileId = -1;
		Hashtable table;
		// Ids of lists removed by self-closing Remove tags. Removal waits until the whole element
		// is read, so a later Add with the same id can replace the list in one step.
		Vector removedNetworkListIds = new Vector(10);
		String command = null;
		String nBuf = null;
		boolean removeAll = false;
		// type falls back to 2 when a Network tag has no type or one that does not parse.
		int type = 2;       // default network type

		if(inputToken.emptyElementTag() == false)
		{
			if(inputToken.type() == XmlTokenType.START_TAG)
			{
				mLogger.writeInfoTrace("CFG", "Processing NetworkLists Start Tag");
				CheckTagValidityAndPushToStack(inputToken, true);
			}

			do 
			{
				try
				{
					inputToken = mXmlTokenizer.getNextToken();
				}
				catch(XmlTokenizerException e)
				{
					throw new UpdateException();
				}

				// In a do-while, continue still runs the loop test below, so the end-of-document
				// check is not skipped.
				if ( inputToken.tag() == XmlTag.TAG_UNKNOWN )
				{
					//
					// If the Tag type is "Unknown", lets not perform processing. Continue to process for other 
					// known tag types
					//
					continue;
				}

				if(inputToken.tag() == XmlTag.TAG_C_NETWORKLIST)
				{
					// These are reset on every NetworkList token, the end tag included. A missing
					// attribute is recognised by its value staying -1.
					netListId = -1;
					proto = -1;
					version = -1;
					profileId = -1;

					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						table = inputToken.attributes();

						// Attributes are read in a fixed order, and each one is removed from the
						// table once read. The size checks stop the chain as soon as no entries
						// are left. An attribute here that is present but does not parse as an int
						// aborts the update.
						if(table.size() > 0)
						{
							nBuf = (String) table.remove(XmlTag.ATTR_ID);
							if(nBuf != null)
							{
								try
								{
									netListId = Integer.parseInt(nBuf);
								}
								catch(NumberFormatException e)
								{
									throw new InvalidNetworkListAttr();
								}
							}

							if(table.size() > 0)
							{
								nBuf  = (String) table.remove(XmlTag.ATTR_PROTO);
								if(nBuf != null)
								{
									try
									{
										proto = Integer.parseInt(nBuf);
									}
									catch(NumberFormatException e)
									{
										throw new InvalidNetworkListAttr();
									}
								}

								if(table.size() > 0)
								{
									nBuf  = (String) table.remove(XmlTag.ATTR_VERSION);
									if(nBuf != null)
									{
										try
										{
											version = Integer.parseInt(nBuf);
										}
										catch(NumberFormatException e)
										{
											throw new InvalidNetworkListAttr();
										}
									}

									if(table.size() > 0)
									{
										nBuf = (String) table.remove(XmlTag.ATTR_PROFILEID);
										if(nBuf != null)
										{
											try 
											{
												profileId = Integer.parseInt(nBuf);
											}
											catch(NumberFormatException e)
											{
												throw new InvalidNetworkListAttr();
											}
										}
									}
								}
							}
						}

						mLogger.writeInfoTrace("CFG", "NetworkList Tag : id = " +netListId+ "; proto = " +proto + "; ver = " +version + "; profileId = "+profileId );

						// The id is required for every command. proto, version and profileId are
						// required only for Add.
						if(netListId < 0 ) {

							throw new ConfigException("Missing or Invalid NetworkList Id");
						}

						CheckTagValidityAndPushToStack(inputToken, false);

						NetworkLists networkLists = mConfigUpdater.getNetworkLists();

						if(XmlTag.TAG_C_ADD.toString() == command)
						{
							if (proto < 0)
								throw new ConfigException("Missing or Invalid NetworkList proto");
							if (version < 0)
								throw new ConfigException("Missing or Invalid NetworkList version");
							if (profileId < 0)
								throw new ConfigException("Missing or Invalid NetworkList profieId");
							// list stays set while an added list is open, so a NetworkList start
							// inside another one is rejected.
							if (list != null) {
								// meaning there is a nested network list
								throw new ConfigException("Invalid NetworkList tag");
							}
							list = new NetworkList(netListId,version,proto,profileId);
							// A self-closing list is stored at once. It skips the RemoveAll and
							// queued-removal handling done at the end tag.
							if(inputToken.emptyElementTag() == true)
							{

								networkLists.add(list.getId(),list);
								mLogger.writeInfoTrace("CFG", "Adding Empty element NetworkList tag");
								netListId = -1;
								list = null;
							}

						}
						else if(XmlTag.TAG_C_REMOVE.toString() == command)
						{
							if (list != null) {
								// meaning there is a nested network list
								throw new ConfigException("Invalid NetworkList tag");
							}

							// Only self-closing Remove tags queue a list for removal.
							if(inputToken.emptyElementTag())
							{								
								mLogger.writeInfoTrace("CFG", "Delaying removing of Empty element NetworkList Tag");
								removedNetworkListIds.add(Integer.valueOf(netListId));
							}
						}
						else if(XmlTag.TAG_C_REMOVEALL.toString() == command)
						{
							// nothing to do
						}
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						PopTagfromStackAndCheckValidity(inputToken);

						if((XmlTag.TAG_C_ADD.toString() == command) && list != null)
						{
							int id = list.getId();
							// A pending RemoveAll wipes every list just before the first added
							// list is stored. The flag is then cleared so later lists in the same
							// element survive. Example: RemoveAll, then Add of ids 5 and 6, leaves
							// exactly 5 and 6.
							if(removeAll == true)
							{
								mLogger.writeInfoTrace("CFG", "Removing ALL networklists and adding new one, id = " + id );
								mConfigUpdater.getNetworkLists().removeAll();
								removeAll = false;
							}
							else if (removedNetworkListIds.contains(id))
							{
								mLogger.writeInfoTrace("CFG", "Removing old networklist id and adding new one, id = " + id);
								mConfigUpdater.getNetworkLists().remove(id);
								removedNetworkListIds.removeElement(id);
							}
							mConfigUpdater.getNetworkLists().add(id, list);
							mLogger.writeInfoTrace("CFG", "Adding NetworkList tag");
						}

						netListId = -1;
						list = null;
					}
				}
				else if(inputToken.tag() == XmlTag.TAG_C_NETWORK)
				{
					// Reset on every Network token, so a tag without an id is caught below.
					networkId = -1;
					type = 2 ;

					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						table = inputToken.attributes();

						if(table.size() > 0)
						{
							nBuf = (String) table.remove(XmlTag.ATTR_ID);
							if(nBuf != null)
							{
								try
								{
									networkId = Integer.parseInt(nBuf);
								}
								catch(NumberFormatException e)
								{
									throw new InvalidNetworkAttr();
								}
							}

							if(table.size() > 0)
							{
								// A type that does not parse is ignored and leaves the default 2,
								// whereas a bad id throws InvalidNetworkAttr.
								nBuf = (String) table.remove(XmlTag.ATTR_TYPE);
								if(nBuf != null)
								{
									try
									{
										type = Integer.parseInt(nBuf);
									}
									catch(NumberFormatException e)
									{
									}
								}
							}
						}

						if(networkId < 0 )
						{
							throw new ConfigException("Missing or Invalid Network Id");
						}

						if(XmlTag.TAG_C_ADD.toString() == command)
						{
							network = new Network(networkId,type);
						}
						else if(XmlTag.TAG_C_REMOVE.toString() == command)
						{
							if (network != null) {
								// meaning there is a nested network tag
								throw new ConfigException("Invalid Network tag");
							}

							// Removal targets the list whose start tag was read last, through
							// netListId. If the store does not know that list id, the error is
							// swallowed and nothing is removed.
							NetworkList netWorkList = null;
							// fetch the network list from which this tag has to be 
							// removed 
							try {
								netWorkList = (NetworkList)mConfigUpdater.getNetworkLists().get(
								        netListId);
							} catch(ConfigException e) {
								// ignored
							} finally {
								if (netWorkList != null) {
									netWorkList.remove(networkId);
								mLogger.writeInfoTrace("CFG", "Removing Network tag, id : " + networkId);
								}
							}

						} else if(XmlTag.TAG_C_REMOVEALL.toString() == command) {
							throw new ConfigException("Invalid RemoveAll tag");
						}

						// For Remove, network is always null here, so these attributes are read
						// and discarded. Of these, only a malformed scriptId aborts; other
						// malformed numbers are skipped silently.
						if(table.size() > 0)
						{
							String name =(String) table.remove(XmlTag.ATTR_NAME);
							if(name != null && network != null) 
							{
								network.setSSID(name);
							}
							if(table.size() > 0)
							{
								nBuf = (String) table.remove(XmlTag.ATTR_RANK);
								if(nBuf != null)
								{
									try
									{
										int value = Integer.parseInt(nBuf);
										if(network != null)
											network.setRank(value);
									}
									catch(NumberFormatException e)
									{
									}
								}

								if(table.size() > 0)
								{
									nBuf = (String) table.remove(XmlTag.ATTR_SCRIPTID);
									if(nBuf != null)
									{
										try
										{
											int value = Integer.parseInt(nBuf);
											if(network != null)
												network.setScriptId(value);
										}
										catch(NumberFormatException e)
										{
											throw new InvalidNetworkAttr();
										}
									}

									if(table.size() > 0)
									{
										nBuf = (String ) table.remove(XmlTag.ATTR_SECURITY);
										if(nBuf != null)
										{
											try
											{
												int value = Integer.parseInt(nBuf);
												if(network != null)
													network.setSecurityType(value);
											}
											catch(NumberFormatException e)
											{
											}
										}

										if(table.size() > 0)
										{
											String str = (String ) table.remove(XmlTag.ATTR_KEYVALUE);
											if(str != null && network != null)
											{
												network.setKeyValue(str);
											}

											if(table.size() > 0)
											{
												nBuf = (String) table.remove(XmlTag.ATTR_KEYINDEX);
												if(nBuf != null)
												{
													try
													{
														int value = Integer.parseInt(nBuf);
														if(network != null)
															network.setKeyIndex(value);
													}
													catch(NumberFormatException e)
													{
													}
												}

												if(table.size() > 0)
												{
													nBuf = (String ) table.remove(XmlTag.ATTR_KEYSIZE);
													if(nBuf != null)
													{
														try
														{
															int value = Integer.parseInt(nBuf);
															if(network != null)
																network.setKeySize(value);
														}
														catch (NumberFormatException e)
														{
														}
													}

													if(table.size() > 0)
													{
														nBuf = (String ) table.remove(XmlTag.ATTR_KEYTYPE);
														if(nBuf != null)
														{
															try
															{
																int value = Integer.parseInt(nBuf);
																if(network != null)
																	network.setKeyType(value);
															}
															catch(NumberFormatException e)
															{
															}
														}

														if(table.size() > 0)
														{
															nBuf = (String ) table.remove(XmlTag.ATTR_ASSOCTYPE);
															if(nBuf != null)
															{
																try
																{
																	int value = Integer.parseInt(nBuf);
																	if(network != null)
																		network.setAssocType(value);
																}
																catch(NumberFormatException e)
																{
																}
															}

															if(table.size() > 0)
															{
																nBuf = (String ) table.remove(XmlTag.ATTR_ENCTYPE);
																if(nBuf != null)
																{
																	try
																	{
																		int value = Integer.parseInt(nBuf);
																		if(network != null)
																			network.setEncryptionType(value);
																	}
																	catch(NumberFormatException e)
																	{
																	}
																}

																if(table.size() > 0)
																{
																	nBuf = (String ) table.remove(XmlTag.TAG_IPSET);
																	if(nBuf != null)
																	{
																		try
																		{
																			int value = Integer.parseInt(nBuf);
																			if(network != null)
																				network.setIPSetMode(value);
																		}
																		catch(NumberFormatException e)
																		{
																		}
																	}

																	if(table.size() > 0)
																	{
																		nBuf = (String ) table.remove(XmlTag.ATTR_WLSNETTYPE);
																		if(nBuf != null)
																		{
																			try
																			{
																				int value = Integer.parseInt(nBuf);
																				if(network != null)
																					network.setWlsNetType(value);
																			}
																			catch(NumberFormatException e)
																			{
																			}
																		}

																		if(table.size() > 0)
																		{
																			nBuf = (String ) table.remove(XmlTag.TAG_CCHNUM);
																			if(nBuf != null)
																			{
																				try
																				{
																					int value = Integer.parseInt(nBuf);
																					if(network != null)
																						network.setChannelNum(value);
																				}
																				catch(NumberFormatException e)
																				{
																				}
																			}

																			if(table.size() > 0)
																			{
																				nBuf = (String ) table.remove(XmlTag.TAG_CHMODE);
																				if(nBuf != null)
																				{
																					try
																					{
																						int value = Integer.parseInt(nBuf);
																						if(network != null)
																							network.setChannelMode(value);
																					}
																					catch(NumberFormatException e)
																					{
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}

						CheckTagValidityAndPushToStack(inputToken, false);

						if(mEngInstance.isTraceLoggingEnabled())
						{
							if(network == null)
							{
								mLogger.writeInfoTrace("CFG", "Network Tag : id = " +networkId+ "; type = " +type);
							}
							else
							{
								// The key value is masked in the trace; it shows only whether a
								// key is set.
								mLogger.writeInfoTrace("CFG", "Network Tag : id = " +networkId+ "; type = " +type + "; SSID = " +network.getSSID()+ 
									"; rank = " +network.getRank()+ "; scriptId = " +network.getScriptId() + "; security = " +network.getSecurityType().mValue + 
									"; keyValue = " +(network.getKeyValue() == null ? null : "****") + "; keyIndex = " +network.getKeyIndex() + "; keySize  = " +network.getKeySize().mValue 
									+ "; keyType\t = " +network.getKeyType().mValue + "; assocType = " +network.getAssocType().mValue + "; encType  = " 
									+network.getEncryptionType().mValue + "; ipSet\t = " +network.getIPSetMode().mValue + "; wlsType  = " + network.getWlsNetType().mValue 
									+ "; chNum\t = " +network.getChannelNum() + "; chMode\t = " +network.getChannelMode().mValue);
							}
						}

						// Only self-closing Network tags inside an open added list are stored. The
						// end-tag branch below only pops the stack.
						if(inputToken.emptyElementTag() == true && network != null && list != null )
						{
							mLogger.writeInfoTrace("CFG", "Adding element Network; id:" + networkId);
							list.add(networkId, network);
							// An interrupt stops the whole update right after the current network
							// has been stored.
							if (Misc.isThreadInterrupted()) {
								throw new InterruptedException();
							} else {
								// release the network reference
								network = null;
							}
						}

					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						PopTagfromStackAndCheckValidity(inputToken);
					}

				}
				else if(inputToken.tag() == XmlTag.TAG_C_ADD || inputToken.tag() == XmlTag.TAG_C_REMOVE)
				{
					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						// A self-closing Add or Remove is not pushed and leaves the current
						// command unchanged.
						if(inputToken.emptyElementTag() == false)
						{
							CheckTagValidityAndPushToStack(inputToken, false);
							command = inputToken.tag().toString();
							continue;
						}
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						PopTagfromStackAndCheckValidity(inputToken);
						command = null;
						continue;
					}
				}
				else if( inputToken.tag() == XmlTag.TAG_C_REMOVEALL ) {
					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						// RemoveAll only sets a flag. It takes effect when the next added list
						// closes, in the NetworkList end-tag branch.
						CheckTagValidityAndPushToStack(inputToken, false);
						mLogger.writeInfoTrace("CFG", "Removing all Networks ");
						removeAll = true;
						// Command is not yet reset to null.
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						PopTagfromStackAndCheckValidity(inputToken);
						command = null;
					}
				}
				else if( inputToken.tag() == XmlTag.TAG_C_NETWORKLISTS && inputToken.type() == XmlTokenType.END_TAG )
				{
					PopTagfromStackAndCheckValidity(inputToken);
				}
				else
				{
					// Any other tag is checked against its parent or skipped by
					// validateParentTagOrSkipElement.
					validateParentTagOrSkipElement(false, inputToken);
				}
			}
			// Ends on the NetworkLists end tag or at the end of the document, whichever comes
			// first.
			while( (inputToken.tag().ordinal() != XmlTag.TAG_C_NETWORKLISTS.ordinal())
			   && (inputToken.type() != XmlTokenType.END_DOCUMENT) );

			// Lists still queued had no replacing Add in this element and are removed now.
			while (!removedNetworkListIds.isEmpty())
			{
				int id = ((Integer)removedNetworkListIds.get(0)).intValue();
				mLogger.writeInfoTrace("CFG", "Removing stale Networklist id = " + id);
				mConfigUpdater.getNetworkLists().remove(id);
				removedNetworkListIds.remove(0);
			}
		}
	}


	/**
	 * Sets the no-update flag and skips everything inside the NoUpdate element; its content is
	 * never interpreted.
	 */
	void processNoUpdateTag(XmlToken inputToken) throws ConfigException
	{
		mLogger.writeInfoTrace("CFG", "Processing NoUpdate tag");
		
		if(inputToken.type() == XmlTokenType.START_TAG)
		{
			CheckTagValidityAndPushToStack(inputToken, true);
			mConfigUpdater.setNoUpdateFlag(true);
		}

		// Skips tokens until the NoUpdate tag or the end of the document.
		if(inputToken.emptyElementTag() == false)
		{
			do 
			{
				try
				{
					inputToken = mXmlTokenizer.getNextToken();
				}
				catch(XmlTokenizerException e)
				{
					throw new UpdateException();
				}
			}
			while (inputToken.tag().ordinal() != XmlTag.TAG_C_NOUPDATE.ordinal() && inputToken.type() != XmlTokenType.END_DOCUMENT);
		}

		// The stack is popped only when the loop stopped at the NoUpdate end tag. If the document
		// ends first, nothing is popped.
		if(inputToken.tag().ordinal() == XmlTag.TAG_C_NOUPDATE.ordinal() && inputToken.type() == XmlTokenType.END_TAG)
		{
			PopTagfromStackAndCheckValidity(inputToken);
			mLogger.writeInfoTrace("CFG", "Processed NoUpdate End tag");
		}

	}

}
