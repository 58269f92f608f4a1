-- Script of the campaign (key "Campaign").

-- The level is set up by now (its own init has run), so play begins, with the clock on the HUD.
function postInit(campaign)
	campaign:getCurrentLevel():setState("in_progress")
	campaign:getCurrentLevel():getPlayerCompany().uiVariables.timeDisplayEnabled = true
end
