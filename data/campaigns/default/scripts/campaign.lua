-- Script of the campaign (key "Campaign").

-- The level is set up by now (its own init has run), so play begins.
function postInit(campaign)
	campaign:getCurrentLevel():setState("in_progress")
end
